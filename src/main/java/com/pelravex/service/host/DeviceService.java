/*
 * A package-private marker interface with no members.
 */
package com.pelravex.service.host;

interface DeviceService { }
