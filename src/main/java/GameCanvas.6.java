import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
    private boolean found = false;
    private short[] chunkData;
    private int extraCount = 0;

    // Updates every tile covered by the cell's area, or the queued chunk entries when any are pending.
    private void floodFill(int cell, int fillValue, int threshold, int personId) {
        if (personId <= 0) {
            if (threshold == 0) {
                this.updateEntity(0, 0, cell, threshold, fillValue);
                this.depth = 0;
                return;
            }

            int y = 0;
            if (fillValue == 0) {
                // Only a zero fillValue takes its row from the cell; otherwise the row is 0.
                y = this.cells[cell][6] >> this.cellShift;
            }
 
            if (y >= GameCanvas.screenHeight) {
                this.depth = 0;
                return;
            }
 
            int[] rectWithCollision;
            // A value of 1 in slot 4 of the rectangle ends the call with no tile updated.
            if ((rectWithCollision = this.computeTileRect(0, 0, 0, y, 1, cell, fillValue))[4] == 1) {
                return;
            }
 
            int left = rectWithCollision[0];
            int top = rectWithCollision[1];
            int right = rectWithCollision[2];
            int bottom = rectWithCollision[3];
            int maxToFill = this.spanBuffer.length;
 
            for (int i = 0; i < maxToFill; ++i) {
                this.spanBuffer[i][0] = 0;
                this.spanBuffer[i][1] = 0;
            }
 
            int idx = 0;
            int row;
            int dx;
            // Tiles are listed column by column, (right-left+1)*(bottom-top+1) in all. For
            // example, left=2, right=4, top=1, bottom=2 gives 6 entries, so spanBuffer must be at
            // least that long.
            if (left == right) {
                this.spanBuffer[0][0] = left;
                this.spanBuffer[idx++][1] = top;
                if (top != bottom) {
                    for (row = top + 1; row <= bottom; ++row) {
                        this.spanBuffer[idx][0] = left;
                        this.spanBuffer[idx++][1] = row;
                    }
                }
            } else {
                for (dx = left; dx <= right; ++dx) {
                    this.spanBuffer[idx][0] = dx;
                    this.spanBuffer[idx++][1] = top;
                    if (top != bottom) {
                        for (row = top + 1; row <= bottom; ++row) {
                            this.spanBuffer[idx][0] = dx;
                            this.spanBuffer[idx++][1] = row;
                        }
                    }
                }
            }

            for (int j = 0; j < idx; ++j) {
                this.updateEntity(this.spanBuffer[j][0], this.spanBuffer[j][1], cell, threshold, fillValue);
            }

        } else {
            // The pending entries are copied and cleared before processing, so updateEntity can
            // queue new chunkData entries without them being handled in this pass. personId counts
            // the entries and must not exceed chunkData.length.
            int[] chunkCopy = new int[personId];

            for (int i = 0; i < personId; i++) {
                chunkCopy[i] = this.chunkData[i];
                this.chunkData[i] = 0;
            }

            this.extraCount = 0;
            for (int i = 0; i < personId; i++) {
                // found is cleared before each entry, so one entry's result never carries into the
                // next.
                this.found = false;
                this.updateEntity(chunkCopy[i], -1, cell, threshold, fillValue);
            }
        }
        this.depth = 0;
    }
    private int[][] spanBuffer;
    private static int[][] pathStack;
    private int cellShift;
    private static int pathCount;

    // Appends a seven-value entry to the path stack.
    public static void pushEntry(int value0, int value1, int value2, int value3, int value4, int value5, int value6) {
        int[] entry = new int[7];
        entry[0] = value0;
        entry[1] = value1;
        entry[2] = value2;
        entry[3] = value3;
        entry[4] = value4;
        entry[5] = value5;
        entry[6] = value6;
        // pathStack needs a free slot at pathCount.
        pathStack[pathCount] = entry;
        ++pathCount;
    }
    private int[][] cells;
    private int depth;
    public static short screenHeight = 208;
}
