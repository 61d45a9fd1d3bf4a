/* Stand-in for the grid kernel's marshaller based on Java serialization. */
package org.renvano.grid.marshaller.jdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import org.renvano.grid.GridException;
import org.renvano.grid.marshaller.GridMarshaller;
import org.jetbrains.annotations.Nullable;

public class GridJdkMarshaller implements GridMarshaller {
    @Override public void marshal(@Nullable Object obj, OutputStream out) throws GridException {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(out);

            oos.writeObject(obj);
            oos.flush();
        }
        catch (IOException e) {
            throw new GridException("Failed to serialize object: " + obj, e);
        }
    }

    @Override public byte[] marshal(@Nullable Object obj) throws GridException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        marshal(obj, out);

        return out.toByteArray();
    }

    @Override public <T> T unmarshal(InputStream in, @Nullable final ClassLoader clsLdr) throws GridException {
        try {
            ObjectInputStream ois = new ObjectInputStream(in) {
                @Override protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                    ClassLoader ldr = clsLdr != null ? clsLdr : Thread.currentThread().getContextClassLoader();

                    try {
                        return Class.forName(desc.getName(), false, ldr);
                    }
                    catch (ClassNotFoundException ignored) {
                        return super.resolveClass(desc);
                    }
                }
            };

            return (T)ois.readObject();
        }
        catch (IOException | ClassNotFoundException e) {
            throw new GridException("Failed to deserialize object with given class loader: " + clsLdr, e);
        }
    }

    @Override public <T> T unmarshal(byte[] arr, @Nullable ClassLoader clsLdr) throws GridException {
        return unmarshal(new ByteArrayInputStream(arr), clsLdr);
    }
}
