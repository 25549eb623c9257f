// Stand-in for com.tonyodev.fetch2 (not served); Fetch does not order downloads by it.
package com.tonyodev.fetch2;

public enum Priority {
    HIGH
}
