/* Stand-in for the grid kernel's streamer stage. */
package org.renvano.grid.streamer;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.renvano.grid.GridException;

/**
 * One stage of a streamer's pipeline.
 */
public interface GridStreamerStage<IN> {
    /** @return Stage name. */
    public String name();

    /**
     * @param ctx Streamer context (its windows).
     * @param evts Events of this stage.
     * @return Events for the next stages by stage name, {@code null} or empty when the pipeline ends.
     * @throws GridException If the stage failed.
     */
    @Nullable public Map<String, Collection<?>> run(GridStreamerContext ctx, Collection<IN> evts) throws GridException;
}
