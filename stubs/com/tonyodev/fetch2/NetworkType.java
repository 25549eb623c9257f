// Stand-in for com.tonyodev.fetch2 (not served); Fetch uses any network.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
