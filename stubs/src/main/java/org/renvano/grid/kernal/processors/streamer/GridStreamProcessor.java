/*
 * Stand-in for the grid kernel's stream processor: the streamers a node runs, one per streamer
 * configuration of the node (GridStreamerImpl), made when first asked for.
 */
package org.renvano.grid.kernal.processors.streamer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.streamer.GridStreamer;
import org.renvano.grid.streamer.GridStreamerConfiguration;

/**
 * Stream processor.
 */
public class GridStreamProcessor {
    /** Node configuration. */
    private final GridConfiguration cfg;

    /** Streamers by name. */
    private Map<String, GridStreamer> streamers;

    /** @param cfg Node configuration whose streamer configurations it runs. */
    public GridStreamProcessor(GridConfiguration cfg) {
        this.cfg = cfg;
    }

    /**
     * @param name Streamer name.
     * @return Streamer of that name, {@code null} if the node runs none.
     */
    @Nullable public synchronized GridStreamer streamer(String name) {
        if (streamers == null) {
            streamers = new LinkedHashMap<>();

            if (cfg.getStreamerConfiguration() != null)
                for (GridStreamerConfiguration c : cfg.getStreamerConfiguration())
                    streamers.put(c.getName(), new GridStreamerImpl(c));
        }

        return streamers.get(name);
    }
}
