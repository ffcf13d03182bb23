// Stand-in written for this project from its callers: the TXT key/value pairs of a resolved service.
package com.apple.dnssd;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public class TXTRecord
{
    private final ServiceInfo info;

    TXTRecord(ServiceInfo info)
    {
        this.info = info;
    }

    public String getValueAsString(String key)
    {
        return info.getPropertyString(key);
    }

    @Override
    public String toString()
    {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String key : Collections.list(info.getPropertyNames()))
        {
            values.put(key, info.getPropertyString(key));
        }
        return values.toString();
    }
}
