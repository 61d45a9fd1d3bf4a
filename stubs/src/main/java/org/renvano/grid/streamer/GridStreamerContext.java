/* Stand-in for the grid kernel's streamer context, as stages see it. */
package org.renvano.grid.streamer;

import org.jetbrains.annotations.Nullable;

/**
 * Context of a streamer's stages.
 */
public interface GridStreamerContext {
    /** @return The streamer's first window, {@code null} if it has none. */
    @Nullable public <E> GridStreamerWindow<E> window();

    /**
     * @param name Window name.
     * @return The streamer's window of that name, {@code null} if none.
     */
    @Nullable public <E> GridStreamerWindow<E> window(String name);
}
