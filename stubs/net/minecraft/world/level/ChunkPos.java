package net.minecraft.world.level;

/** Stand-in for Minecraft's ChunkPos: a chunk's column coordinates, equal by value. */
public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    /** The larger of the two axis distances to chunk (cx, cz). */
    public int getChessboardDistance(int cx, int cz) {
        return Math.max(Math.abs(x - cx), Math.abs(z - cz));
    }

    public int getChessboardDistance(ChunkPos other) {
        return getChessboardDistance(other.x, other.z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && x == pos.x && z == pos.z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
