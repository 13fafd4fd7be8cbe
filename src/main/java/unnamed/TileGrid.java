/*
 * Builds a grid of Brick cells from tile bytes and records the indexes of cells of type 17 and of
 * types 16 or 19. Callers look up cells by index, collect the occupied neighbours of a cell, and
 * find the one cell a ball overlaps, which also bounces the ball. tryMove shifts a brick one cell
 * into an empty neighbour by replacing the destination Brick and emptying the source, so indexes
 * stay fixed while the Brick objects change. Type id 0 means empty in every query.
 */
package unnamed;

import game.GameUtil;
import java.util.Vector;

/**
 * A row-major grid of Brick cells; index i maps to column i % width and row i / width.
 */
public final class TileGrid {

    // (dx, dy) pairs for the four directions: up, down, left, right
    private int[] sideOffsets = {0, -1, 0, 1, -1, 0, 1, 0};
    // cumulative steps visiting the cell itself and then its eight neighbours
    private int[] rangeOffsets = {0, 0, 0, -1, 1, 0, 0, 1, 0, 1, -1, 0, -1, 0, 0, -1, 0, -1};
    // cumulative steps walking around the eight neighbours of a cell
    private int[] ringOffsets = {0, -1, 1, 0, 0, 1, 0, 1, -1, 0, -1, 0, 0, -1, 0, -1};
    private Brick[] cells;
    private int width;
    /**
     * Cell indexes of type 17, and below those of types 16 or 19; each is trimmed to its count
     * after construction and stays null when no such cell exists.
     */
    private int[] itemCells;
    public int itemCount;
    private int[] enemyCells;
    private int enemyCount;
    private int cellCount;

    /**
     * Each data byte indexes GameUtil.tileTypes, which gives the cell's type id. Cells sit at
     * Brick.WIDTH times the column and Brick.HEIGHT times the row, so with w = 10, index 23 is
     * column 3, row 2. Each index buffer holds 50 entries before trimming.
     */
    public TileGrid(byte[] data, int w) {
        itemCells = null;
        enemyCount = 0;
        if (cells != null) {
            clear();
        }
        enemyCount = 0;
        width = w;
        cells = new Brick[data.length];
        cellCount = data.length;
        for (int i = 0; i < data.length; i++) {
            cells[i] = new Brick(Brick.WIDTH * (i % w),
                    Brick.HEIGHT * (i / w),
                    (short) i);
            cells[i].setTile(data[i]);
            cells[i].setTypeId(GameUtil.tileTypes[data[i]]);
            if (GameUtil.tileTypes[data[i]] == 17) {
                if (itemCells == null) itemCells = new int[50];
                itemCells[itemCount++] = i;
            } else if (GameUtil.tileTypes[data[i]] == 16 || GameUtil.tileTypes[data[i]] == 19) {
                if (enemyCells == null) enemyCells = new int[50];
                enemyCells[enemyCount++] = i;
            }
        }
        if (enemyCells != null && enemyCount > 0) {
            int[] trimmed = new int[enemyCount];
            System.arraycopy(enemyCells, 0, trimmed, 0, enemyCount);
            enemyCells = null;
            enemyCells = trimmed;
        }
        if (itemCells != null && itemCount > 0) {
            int[] trimmed = new int[itemCount];
            System.arraycopy(itemCells, 0, trimmed, 0, itemCount);
            itemCells = null;
            itemCells = trimmed;
        }
    }

    /**
     * Drops every cell and list; cells is null afterwards, so the grid cannot be queried again.
     */
    public final void clear() {
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) cells[i] = null;
            cells = null;
        }
        itemCount = 0;
        enemyCount = 0;
        itemCells = null;
        enemyCells = null;
    }

    /**
     * Unlike getCell, this does no range check on idx.
     */
    public final boolean isCellEmpty(int idx) {
        return cells[idx].getTypeId() == 0;
    }

    public final Brick getCell(int idx) {
        if (idx >= 0 && idx < cells.length) {
            return cells[idx];
        }
        return null;
    }

    public final void resetCell(int idx) {
        cells[idx].reset();
    }

    /**
     * Walks the eight surrounding positions with ringOffsets and skips any that fall outside the
     * grid, so cells on an edge do not wrap to the next row. It collects the indexes of non-empty
     * cells as Integer objects.
     */
    public final Vector getOccupiedNeighbors(int idx) {
        Vector result = new Vector(4, 2);
        int col = idx % width;
        int row = idx / width;
        int rowCount = cellCount / width;
        for (int i = 0; i < ringOffsets.length / 2; i++) {
            col += ringOffsets[i * 2];
            row += ringOffsets[i * 2 + 1];
            if (col >= 0 && col < width && row >= 0 && row < rowCount) {
                int nbr = row * width + col;
                if (getCell(nbr).getTypeId() != 0) {
                    result.addElement(new Integer(nbr));
                }
            }
        }
        return result;
    }

    public final int getCellCount() {
        return cellCount;
    }

    /**
     * Moves cell one step into an empty neighbour, in a direction chosen by the type of target. It
     * returns false at a grid edge, when the neighbour is occupied, and for a null or unmatched
     * target. For a HitBox the angle picks the direction: 100 moves the cell down, 200 left, 400
     * up, and anything outside 64 to 447 right.
     */
    public final boolean tryMove(Object target, Brick cell) {
        if (target == null) return false;
        boolean moved = false;
        int dir;
        Brick neighbor;
        if (target instanceof HitBox) {
            HitBox enemy = (HitBox) target;
            if (64 <= enemy.angle && enemy.angle < 192) dir = 1;
            else if (enemy.angle >= 192 && enemy.angle < 320) dir = 2;
            else if (enemy.angle >= 320 && enemy.angle < 448) dir = 0;
            else dir = 3;
            neighbor = getNeighborCell(cell.getIndex(), dir);
            if (neighbor != null && neighbor.getTypeId() == 0) {
                swapCell(cell.getIndex(), neighbor.getIndex());
                moved = true;
            }
        } else if (target instanceof Brick) {
            Brick other = (Brick) target;
            // A Brick target pushes the cell to the side opposite itself, and upward when in the
            // same column and below.
            if (other.getIndex() % width < cell.getIndex() % width) dir = 3;
            else if (other.getIndex() % width > cell.getIndex() % width) dir = 2;
            else if (other.getIndex() / width > cell.getIndex() / width) dir = 0;
            else dir = 1;
            neighbor = getNeighborCell(cell.getIndex(), dir);
            if (neighbor != null && neighbor.getTypeId() == 0) {
                swapCell(cell.getIndex(), neighbor.getIndex());
                moved = true;
            }
        } else if (target instanceof ValueSprite) {
            neighbor = getNeighborCell(cell.getIndex(), 0);
            if (neighbor != null && neighbor.getTypeId() == 0) {
                swapCell(cell.getIndex(), neighbor.getIndex());
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Searches the centre cell and its eight neighbours and stops after the first overlap,
     * bouncing the ball off it (bounceOffRect).
     */
    public final int findHitCell(HitBox ball, HitBox previous) {
        int found = -1;
        int w = width;
        int rows = cells.length / w;
        short hits = 0;
        int col = ball.centerX() / Brick.WIDTH;
        int row = ball.centerY() / Brick.HEIGHT;
        for (int i = 0; i < rangeOffsets.length / 2 && hits < 1; i++) {
            col += rangeOffsets[i * 2];
            row += rangeOffsets[i * 2 + 1];
            if (col >= 0 && col < w && row >= 0 && row < rows) {
                int idx = row * w + col;
                Brick cell = cells[idx];
                if (cell.getTypeId() != 0) {
                    int hx = ball.posX, hy = ball.posY;
                    // The cell box is widened left and up by the diameter because ball.posX and
                    // ball.posY are the corner, not the centre.
                    int left = cell.left - ball.width;
                    int right = cell.left + Brick.WIDTH;
                    int top = cell.top - ball.height;
                    int bottom = cell.top + Brick.HEIGHT;
                    // The bounds are inclusive, so a ball corner exactly on the widened edge
                    // counts as a hit; -1 is returned when no checked cell overlaps.
                    if (left <= hx && hx <= right && top <= hy && hy <= bottom) {
                        found = idx;
                        hits = (short) (hits + 1);
                        ball.bounceOffRect(previous, cell);
                    }
                }
            }
        }
        return found;
    }

    /**
     * The destination gets a new Brick copied from the source, placed at the destination's pixel
     * position and index. The source object stays in place, emptied to type 0 and tile 0, so any
     * reference held elsewhere to it now sees an empty cell.
     */
    private void swapCell(int from, int to) {
        Brick newCell;
        int l = cells[to].left;
        int t = cells[to].top;
        cells[to] = null;
        cells[to] = newCell = new Brick(cells[from]);
        newCell.setPosition(l, t);
        newCell.setIndex((short) to);
        newCell.setTypeId(cells[from].getTypeId());
        newCell.setTile(cells[from].getTile());
        cells[from].setTypeId((byte) 0);
        cells[from].setTile((byte) 0);
    }

    /**
     * dir indexes sideOffsets as 0 up, 1 down, 2 left, 3 right; the method returns null when the
     * step leaves the grid.
     */
    private Brick getNeighborCell(int cell, int dir) {
        int col = cell % width;
        int row = cell / width;
        int dx = sideOffsets[dir * 2];
        int dy = sideOffsets[dir * 2 + 1];
        int nc = col + dx, nr = row + dy;
        if (nc >= 0 && nc < width && nr >= 0 && nr < cells.length / width) {
            return cells[nr * width + nc];
        }
        return null;
    }

    /**
     * Both getters return the internal arrays themselves, which are null when no such cell was
     * found.
     */
    public final int[] getEnemyCells() {
        return enemyCells;
    }

    public final int[] getItemCells() {
        return itemCells;
    }

    /**
     * Forgets only the enemy index list; the item list and the grid stay as they are.
     */
    public final void reset() {
        if (enemyCells != null) {
            enemyCells = null;
        }
        enemyCount = 0;
    }
}
