// Stand-in for the application server's XML type-system API (not available here).
package com.bea.xml;

public interface SchemaTypeSystem {
}
