/*
 * A remote callback that is told the source profile, a name and an index when a record is added.
 */
package com.pelravex.service.health;

import java.rmi.Remote;

public interface DeviceHealthCallback extends Remote {
    
    void recordAdded(HealthProfile src, String name, int index);
}
