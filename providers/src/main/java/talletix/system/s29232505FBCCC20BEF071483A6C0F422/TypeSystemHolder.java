/*
 * Builds one schema type system when the class is first initialized. It reflectively creates
 * SchemaTypeSystemImpl through this holder's class loader and passes the holder class to its
 * constructor. A missing implementation class or any construction failure becomes a
 * RuntimeException.
 */
package talletix.system.s29232505FBCCC20BEF071483A6C0F422;

import com.bea.xml.SchemaTypeSystem;

public class TypeSystemHolder
{
   public static final SchemaTypeSystem typeSystem = loadTypeSystem ();

   // lazily resolved class references
   static Class typeSystemHolderClass;
   static Class classClass;

   private TypeSystemHolder ()
   {
   }

   private static final SchemaTypeSystem loadTypeSystem ()
   {
      try
      {
         // Each Class reference is looked up by name only while its static field is null, and the
         // result is cached there for reuse.
         return (SchemaTypeSystem) Class.forName ("com.bea.xbean.schema.SchemaTypeSystemImpl", true,
            (typeSystemHolderClass == null ? (typeSystemHolderClass = loadClassByName ("talletix.system.s29232505FBCCC20BEF071483A6C0F422.TypeSystemHolder")) : typeSystemHolderClass)
            .getClassLoader ()).getConstructor (new Class [] {
            classClass == null ? (classClass = loadClassByName ("java.lang.Class")) : classClass
         }).newInstance (new Object [] {
            typeSystemHolderClass == null ? (typeSystemHolderClass = loadClassByName ("talletix.system.s29232505FBCCC20BEF071483A6C0F422.TypeSystemHolder")) : typeSystemHolderClass
         });
      }
      catch (ClassNotFoundException e)
      {
         throw new RuntimeException ("Cannot load com.bea.xbean.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", e);
      }
      catch (Exception e)
      {
         throw new RuntimeException ("Could not instantiate SchemaTypeSystemImpl (" + e.toString () + "): is the version of xbean.jar correct?", e);
      }
   }

   static Class loadClassByName (String className)
   {
      try
      {
         return Class.forName (className);
      }
      catch (ClassNotFoundException e)
      {
         // A missing class surfaces as a NoClassDefFoundError that carries the original exception
         // as its cause.
         throw rethrow (new NoClassDefFoundError ().initCause (e));
      }
   }

   // throws any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T
   {
      // The unchecked cast lets a checked throwable escape without a throws clause. The return
      // type only lets callers write throw rethrow(...).
      throw (T) t;
   }
}
