// Stand-in for the application server's XML type system, loaded by name by TypeSystemHolder.
package com.bea.xbean.schema;

import com.bea.xml.SchemaTypeSystem;

public class SchemaTypeSystemImpl implements SchemaTypeSystem {
    public SchemaTypeSystemImpl(Class holder) {
    }
}
