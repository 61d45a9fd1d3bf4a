/* Stand-in for the grid kernel's marshaller. */
package org.renvano.grid.marshaller;

import java.io.InputStream;
import java.io.OutputStream;
import org.renvano.grid.GridException;
import org.jetbrains.annotations.Nullable;

public interface GridMarshaller {
    public void marshal(@Nullable Object obj, OutputStream out) throws GridException;

    public byte[] marshal(@Nullable Object obj) throws GridException;

    public <T> T unmarshal(InputStream in, @Nullable ClassLoader clsLdr) throws GridException;

    public <T> T unmarshal(byte[] arr, @Nullable ClassLoader clsLdr) throws GridException;
}
