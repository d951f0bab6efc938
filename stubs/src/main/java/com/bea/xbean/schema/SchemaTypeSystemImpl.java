// Stand-in for the application server's XML type system, loaded by name by TypeSystemHolder.
package com.bea.xbean.schema;

import com.bea.xml.SchemaTypeSystem;

public class SchemaTypeSystemImpl implements SchemaTypeSystem {
    private final Class holder;

    public SchemaTypeSystemImpl(Class holder) {
        this.holder = holder;
    }

    public Class getHolder() {
        return holder;
    }
}
