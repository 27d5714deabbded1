package net.dalmedex.i3d;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is the header of the file which is used to determine the
 * settings of a given i3d file.
 */
public class I3dOptionsHeader {

    /**
     * This enum contains the types of options used in the i3d file format
     *
     */
    public static enum Option {
        /**
         * The file stores these explicit ids, not ordinals or names, and getOption(byte) maps them
         * back. Ids must stay unique, and changing one changes how existing files are read.
         */
        compressed(1),
        namedShapes(2),
        vertexShading(3),
        explodedGeometry(4),
        /**
         * If this is enabled, per-vertex normals are also stored.
         */
        storeNormals(5),
        textures(6),
        /**
         * If this is enabled, backfaces are presented rather than culled.
         */
        doubleSidedRendering(7),
        cameras(8),
        bookmarks(9),
        pathtype(10),
        geometryTextures(11),
        /**
         * If this is enabled together with textures, materials store an fx finish
         * instead of a diffuse texture id.
         */
        betterMaterials(12),
		/**
		 * If this is enabled, shapes carry a geometry id and no material id.
		 */
		betterReferences(13);

        private byte id;

        private Option(int id) {
            // Narrowed to a byte to match the single byte stored per option in the file header.
            this.id = (byte) id;
        }

        /**
         * Should not be used externally.
         *
         * @return Option id.
         */
        public byte getID() {
            return this.id;
        }

        /**
         * Not used externally, used for reading i3d files
         *
         * @param id
         * @return The Option for the given ID
         * @throws IllegalArgumentException The id is invalid
         */
        public static Option getOption(byte id) {
            for (Option o : Option.values()) {
                if (o.getID() == id) {
                    return o;
                }
            }
            // An unknown id aborts reading the header instead of being skipped.
            throw new IllegalArgumentException("Invalid option id " + id);
        }
    }

    private Map<Option, Boolean> options;

    public I3dOptionsHeader() {
        options = new HashMap<>();
    }

    /**
     * Sets an options flag.
     *
     * @param option
     *            The flag to be set
     * @param enabled
     *            <code>true</code> if the flag should be enabled,
     *            <code>false</code> if not.
     */
    public void setOption(Option option, boolean enabled) {
        options.put(option, enabled);
    }

    /**
     * Get an option
     *
     * @param option
     *            Specifying which flag to be checked.
     * @return <code>true</code> if the specifed flag is enabled.
     */
    public boolean getOption(Option option) {
        Boolean result = options.get(option);
        // An option missing from the map reads as disabled. Use hasOption to tell missing from
        // explicitly false.
        return result == null ? false : result.booleanValue();
    }

    /**
     * Checks whether an option is contained in the header.
     *
     * @param option
     *            The option to be checked.
     * @return <code>true</code> if the option is contained in the header.
     */
    public boolean hasOption(Option option) {
        Boolean result = options.get(option);
        if (result == null) {
            return false;
        }
        return true;
    }

    /**
     * Should not be used externally.
     *
     * @return The I3dOptionsHeader's option table.
     */
    protected Map<Option, Boolean> getOptions() {
        // Returns the live map, so changes made through it change this header.
        return options;
    }
}
