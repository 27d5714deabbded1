/*
 * Reads a binary i3d scene from a stream and rebuilds it as factory-created objects. The
 * constructor does all the work: it reads an uncompressed option header, wraps the rest of the
 * stream in GZIP if the compressed option is set, then reads textures, cameras, materials, scene
 * nodes, geometry and bookmarks in that fixed order. Each section refers to the ones before it by
 * integer id, kept in per-type maps. Links between nodes are resolved in a separate pass after all
 * nodes exist, so a child or reference target may appear later in the file than the node naming
 * it.
 */
package net.dalmedex.i3d;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.dalmedex.i3d.io.IOUtility;
import net.dalmedex.i3d.model.I3dExportable;
import net.dalmedex.i3d.model.I3dExportableBookmarksNode;
import net.dalmedex.i3d.model.I3dExportableCamera;
import net.dalmedex.i3d.model.I3dExportableColor;
import net.dalmedex.i3d.model.I3dExportableMaterial;
import net.dalmedex.i3d.model.I3dExportableReference;
import net.dalmedex.i3d.model.I3dExportableShape;
import net.dalmedex.i3d.model.I3dExportableShapeReference;
import net.dalmedex.i3d.model.I3dExportableTexture;
import net.dalmedex.i3d.model.I3dExportableTransform;

/**
 * This class is the main reading class for I3D Files.
 * The InputStream is read by the constructor, after
 * which the scene graph can be retreived.
 */
public class I3dReader {

    /**
     * Initial capacity of arrays read from the stream; they grow as data arrives.
     */
    private static final int ARRAY_CHUNK = 4096;

    /**
     * Holds the raw stream while the header is read, then the GZIP wrapper if the file is
     * compressed; every section reader after the header uses this field.
     */
    private InputStream in;
    private I3dOptionsHeader header;
    private I3dFactory factory;


    /**
     * Id-keyed tables filled section by section; later sections look up earlier ones by id, and a
     * repeated id replaces the earlier entry.
     */
    private Map<Integer, I3dExportableMaterial> materials;
    private Map<Integer, I3dExportableTexture> textures;
    private Map<Integer, I3dExportable> nodes;
    private Map<Integer, I3dExportableCamera> cameras;
    private Map<Integer, I3dExportableBookmarksNode> bookmarksNodes;
    /**
     * Child node ids per node id
     */
    private Map<Integer, List<Integer>> children;
    /**
     * Target node id for each reference node, kept from loadScene until linkScene can resolve it
     * once every node is loaded.
     */
    private Map<Integer, Integer> references;

    /**
     * Set by the single node whose type is root; stays null if the file has none.
     */
    private I3dExportable root;


    public I3dReader(InputStream in, I3dFactory factory) throws IOException {

        // The header is always read from the raw stream, before any GZIP wrapping, so the option
        // list itself is never compressed.
        header = readHeader(in);
		// Given to the factory before any create call so its objects can consult the same options.
		factory.setOptionsHeader(header);
        
        if (header.getOption(I3dOptionsHeader.Option.compressed)) {
            this.in = new GZIPInputStream(in);
        } else {
            this.in = in;
        }

        this.factory = factory;

        materials = new HashMap<>();
        textures = new HashMap<>();
        cameras = new HashMap<>();
        bookmarksNodes = new HashMap<>();
        nodes = new HashMap<>();
        children = new HashMap<>();
        references = new HashMap<>();

        // The texture and material sections must come before the scene, because materials and
        // shapes resolve texture and material ids through maps filled here.
        if (header.getOption(I3dOptionsHeader.Option.textures)) {
            parseTextures();
        }

        if (header.getOption(I3dOptionsHeader.Option.cameras)) {
            parseCameras();
        }

        parseMaterials();

        // Nodes are created first and connected afterwards, so a forward child id is not yet an
        // error at this point.
        loadScene();

        linkScene();

        // Geometry comes after linking and looks shapes up by node id, so every shape node must
        // already exist.
        loadGeometry();

        if (header.getOption(I3dOptionsHeader.Option.bookmarks)) {
            // Bookmarks carry a path type string only when the pathtype option is set;
            // parseBookmarks passes null otherwise.
            parseBookmarks(header.getOption(I3dOptionsHeader.Option.pathtype));
        }
    }

    private static I3dOptionsHeader readHeader(InputStream in) throws IOException {
        I3dOptionsHeader header = new I3dOptionsHeader();

        byte[] data = new byte[3];
        in.read(data); // data = "i3d"

        // check if it is a valid i3d file
        if (data[0] != 'i' || data[1] != '3' || data[2] != 'd') {
            throw new IOException("Invalid I3D Format");
        }

        // Each option entry is two bytes: an option id and an enabled byte, where only the value 1
        // means true.
        int size = IOUtility.readInt(in);

        for (int i = 0; i < size; i++) {

            byte id = (byte) in.read();
            boolean enabled = in.read() == 1;

            // An unknown id makes Option.getOption throw IllegalArgumentException; a repeated id
            // keeps the last value read.
            header.setOption(I3dOptionsHeader.Option.getOption(id), enabled);
        }

        return header;
    }

    private void parseTextures() throws IOException {
        int size = IOUtility.readInt(in);

        for (int i = 0; i < size; i++) {
            // Each texture entry is an id followed by a file path string; the section count is
            // passed to IOUtility.readIdentifier.
            int id = IOUtility.readIdentifier(in, size);
            File file = new File(IOUtility.readString(in));
            I3dExportableTexture texture = factory.createTexture();
            texture.setFile(file);
            textures.put(id, texture);
        }
    }

    private void parseCameras() throws IOException {
        int size = IOUtility.readInt(in);

        for (int i = 0; i < size; i++) {
            int id = IOUtility.readIdentifier(in, size);

            // The position, target and up vectors and field of view are read before the factory is
            // asked for a camera, so the stream stays aligned even when createCamera returns null
            // and the camera is dropped.
            float[] position = IOUtility.readFloatArray(in, 3);
            float[] target = IOUtility.readFloatArray(in, 3);
            float[] upv = IOUtility.readFloatArray(in, 3);
            float fovDegrees = IOUtility.readFloat(in);

            I3dExportableCamera camera = factory.createCamera();
            if (camera != null) {
                camera.setupCamera(position, target, upv, fovDegrees);

                cameras.put(id, camera);
            }
        }
    }

    private void parseBookmarks(boolean headerOptionPathType) throws IOException {
        int size = IOUtility.readInt(in);

        for (int i = 0; i < size; i++) {
            I3dExportableBookmarksNode bookmarksNode = factory.createBookmarksNode();

            int id = IOUtility.readIdentifier(in, size);

            // readCount rejects a negative count with an IOException instead of letting the loop
            // silently skip the block.
            int numAnim = readCount();
            // Room for the animations is made before any of them is filled by index.
            bookmarksNode.addAnimations(numAnim);
            for (int k = 0; k < numAnim; k++) {
                // The animation slot comes from the stream, not the loop counter, so entries may
                // arrive in any order.
                int index = IOUtility.readInt(in);
                String name = IOUtility.readString(in);
                float waitTime = IOUtility.readFloat(in);
                float flyToTime = IOUtility.readFloat(in);
				String pathType = null;
				if (headerOptionPathType) {
					pathType = IOUtility.readString(in);
				}
                bookmarksNode.setAnimationName(index, name);
                bookmarksNode.setAnimationWaitTime(index, waitTime);
                bookmarksNode.setAnimationFlyToTime(index, flyToTime);
                bookmarksNode.setAnimationPathType(index, pathType);

                int numBookmarks = readCount();
                // Bookmarks for this animation are sized before their fields are set by the
                // bookmark index read below.
                bookmarksNode.addBookmarks(index, numBookmarks);
                for (int j = 0; j < numBookmarks; j++) {
                    int indexB = IOUtility.readInt(in);
                    String nameB = IOUtility.readString(in);

                    float[] pos = IOUtility.readFloatArray(in, 3);
                    float[] tar = IOUtility.readFloatArray(in, 3);
                    float[] upv = IOUtility.readFloatArray(in, 3);
                    float fov = IOUtility.readFloat(in);

                    // Both use flags are stored as full ints; any nonzero value counts as true.
                    boolean useFly = IOUtility.readInt(in) != 0;
                    float flyToTimeB = IOUtility.readFloat(in);
                    boolean useWait = IOUtility.readInt(in) != 0;
                    float waitTimeB = IOUtility.readFloat(in);

                    String annotation = IOUtility.readString(in);

                    bookmarksNode.setBookmarkName(index, indexB, nameB);
                    bookmarksNode.setBookmarkPosition(index, indexB, pos);
                    bookmarksNode.setBookmarkTarget(index, indexB, tar);
                    bookmarksNode.setBookmarkUpv(index, indexB, upv);
                    bookmarksNode.setBookmarkFieldOfViewHorz(index, indexB, fov);
                    bookmarksNode.setBookmarkUseFlyToTime(index, indexB, useFly);
                    bookmarksNode.setBookmarkFlyToTime(index, indexB, flyToTimeB);
                    bookmarksNode.setBookmarkUseWaitTime(index, indexB, useWait);
                    bookmarksNode.setBookmarkWaitTime(index, indexB, waitTimeB);
                    bookmarksNode.setBookmarkAnnotation(index, indexB, annotation);
                }
            }
            bookmarksNodes.put(id, bookmarksNode);
        }
    }

    private void parseMaterials() throws IOException {

        int size = IOUtility.readInt(in);
        for (int i = 0; i < size; i++) {
            // The material type is read before its id, unlike textures and cameras, where the id
            // comes first.
            I3dExportableMaterial.Type type = I3dExportableMaterial.Type.getType(IOUtility.readInt(in));
            int id = IOUtility.readIdentifier(in, size);

            String name = IOUtility.readString(in);

            I3dExportableMaterial material = null;

            if (type == I3dExportableMaterial.Type.color) {
                // Color materials carry a transparency float and an RGB triple inline; other
                // materials carry only their name here.
                material = readColor(factory.createColor());
            } else {
                material = factory.createMaterial();
            }
            material.setName(name);

            if (header.getOption(I3dOptionsHeader.Option.textures)) {

                // With betterMaterials a material stores an fx finish string; otherwise it stores
                // a texture id, and I3dWriter.NULL_ID means no diffuse texture.
                if (header.getOption(I3dOptionsHeader.Option.betterMaterials)) {
                    String fxFinish = IOUtility.readString(in);
                    material.importSetFxFinish(fxFinish);
                } else {
                    int textureId = IOUtility.readIdentifier(in, textures.size());

                    if (textureId != I3dWriter.NULL_ID) {
                        material.setDiffuseTexture(textures.get(textureId));
                    }
                }
            }

            materials.put(id, material);
        }
    }

    private I3dExportableColor readColor(I3dExportableColor colorMaterial) throws IOException {
        float transparency = IOUtility.readFloat(in);
        // Read after transparency; the stream order is transparency then red, green, blue.
        float[] color = readColorInts();

        colorMaterial.setTransparency(transparency);
        colorMaterial.setColor(color);
        return colorMaterial;
    }

    private float[] readColorInts() throws IOException {
        // Each channel is one byte scaled into 0 to 1, so 255 gives 1.0 and 128 gives about 0.502.
        return new float[] { in.read() / 255f, in.read() / 255f, in.read() / 255f };
    }

    private void loadScene() throws IOException {
        int size = IOUtility.readInt(in);

        for (int i = 0; i < size; i++) {
            I3dExportable.Type type = I3dExportable.Type.getType(IOUtility.readInt(in));
            int id = IOUtility.readIdentifier(in, size);

            String name = null;

            // Names are present for every node type only when namedShapes is set; otherwise nodes
            // keep whatever name the factory gave them.
            if (header.getOption(I3dOptionsHeader.Option.namedShapes)) {
                name = IOUtility.readString(in);
            }

            I3dExportable exportable = null;

            if (type == I3dExportable.Type.shapeReference) {
                exportable = readShapeReference(factory.createShapeReference());
            } else if (type == I3dExportable.Type.shape) {
                // The factory is told to expect a material id unless betterReferences is set,
                // matching what readShape reads next.
                exportable = readShape(factory.createShape(!header.getOption(I3dOptionsHeader.Option.betterReferences)));
            } else if (type == I3dExportable.Type.reference) {
                // The target id comes before the transform in the stream and is kept aside, since
                // the target node may not have been read yet.
                int referenceId = IOUtility.readIdentifier(in, size);
                references.put(id, referenceId);
                exportable = readReference(factory.createReference());
            } else if (type == I3dExportable.Type.transform) {
                exportable = readTransformedNode(factory.createTransform());
            } else { // it is a base node
                exportable = factory.createNode();
            }
            if (name != null) {
                exportable.setName(name);
            }

            // Every node, whatever its type, ends with a child id list; the ids are stored, not
            // resolved, so linkScene can connect them later.
            int childrenCount = IOUtility.readInt(in);

            List<Integer> childrenIds = new LinkedList<>();

            for (int j = 0; j < childrenCount; j++) {
                childrenIds.add(IOUtility.readIdentifier(in, size));
            }

            // A list is stored for every node id, even an empty one, which linkScene relies on
            // when it looks up children for each node.
            children.put(id, childrenIds);

            nodes.put(id, exportable);

            if (type == I3dExportable.Type.root) {
                if (root != null) {
                    // A second root is treated as corruption rather than replacing the first.
                    throw new IOException("Multiple root nodes found, possibly corrupted i3d data");
                }
                root = exportable;
            }
        }
    }

    private I3dExportableShapeReference readShapeReference(I3dExportableShapeReference shapeReference) throws IOException {
        // A shape reference stores a 64-bit geometry id followed by an optional 3x4 transform,
        // announced by a single flag byte equal to 1.
        long geomId = IOUtility.readLong(in);
        shapeReference.importSetGeometryId(geomId);

        int hasMatrix = (int) IOUtility.readNumber(in, Byte.BYTES);
        float[] matrix = null;
        if (hasMatrix == 1) {
            matrix = IOUtility.readFloatArray(in, 12);
        }
        shapeReference.importSetGeometryTransform(matrix);

        // The culling type is stored as its ordinal and mapped back through CullingType.values(),
        // so the enum order must match the writer's.
        int cullingOrdinal = IOUtility.readIdentifier(in, I3dExportableShapeReference.CullingType.values().length);
        I3dExportableShapeReference.CullingType cullingType = I3dExportableShapeReference.CullingType.values()[cullingOrdinal];
        shapeReference.importSetCullingType(cullingType);

        int materialId = IOUtility.readIdentifier(in, materials.size());
        shapeReference.importSetMaterial(materials.get(materialId));

        // Per-texture entries exist only with the textures option: each is a texture id and an
        // optional 12-float matrix, with the same flag byte as above.
        if (header.getOption(I3dOptionsHeader.Option.textures)) {
            int numTextures = IOUtility.readInt(in);

            for (int i = 0; i < numTextures; i++) {
                int textureId = IOUtility.readIdentifier(in, textures.size());

                hasMatrix = (int) IOUtility.readNumber(in, Byte.BYTES);
                matrix = null;
                if (hasMatrix == 1) {
                    matrix = IOUtility.readFloatArray(in, 12);
                }
                shapeReference.importAddTexture(textures.get(textureId), matrix);
            }
        }
        return shapeReference;
    }

    private I3dExportableTransform readTransformedNode(I3dExportableTransform trans) throws IOException {
        float[] transform = IOUtility.readTransform(in);
        trans.setTransformArray(transform);
        return trans;
    }

    private I3dExportableShape readShape(I3dExportableShape shape) throws IOException {
		/*
		If options.betterReferences was specified then there will be no material id.
		 */
		if (!header.getOption(I3dOptionsHeader.Option.betterReferences)) {
			// The material must already be in the map; I3dWriter.NULL_ID leaves the shape without
			// a material, while any other unknown id fails the read.
			int materialId = IOUtility.readIdentifier(in, materials.size());
			if (materialId != I3dWriter.NULL_ID) {
				I3dExportableMaterial material = materials.get(materialId);
				if (material == null) {
					throw new IOException("Referenced material cannot be read");
				}
				shape.setMaterial(material);
			}
		}

		return shape;
    }

    private I3dExportableReference readReference(I3dExportableReference reference) throws IOException {
        // A reference carries its own transform, read the same way as a transform node's.
        float[] transform = IOUtility.readTransform(in);
        reference.setTransformArray(transform);

        return reference;
    }

    private void linkScene() throws IOException {

        // Nodes are visited in HashMap order, but each node's children are added in the order
        // their ids were stored.
        for (Integer id : nodes.keySet()) {

            I3dExportable node = nodes.get(id);

            for (Integer childId : children.get(id)) {
                I3dExportable child = nodes.get(childId);

                if (child == null) {
                    // A child id naming no node fails the whole read.
                    throw new IOException("Referenced child cannot be read");
                }

                node.addChild(child);
            }

            if (node instanceof I3dExportableReference) {

                // Every reference node has an entry here, because loadScene records the target id
                // whenever it reads a reference.
                int referenceId = references.get(id).intValue();

                // I3dWriter.NULL_ID leaves the reference without a target; any other id must name
                // a loaded node.
                if (referenceId != I3dWriter.NULL_ID) {

                    I3dExportable ref = nodes.get(referenceId);

                    if (ref == null) {
                        throw new IOException("Referenced node cannot be read");
                    }

                    ((I3dExportableReference) node).setReference(ref);
                }
            }

        }
    }

	private void loadGeometry() throws IOException {
        int count = IOUtility.readInt(in);

        for (int i = 0; i < count; i++) {
            // Geometry blocks are keyed by node id, and the id must name a shape node created in
            // loadScene.
            int id = IOUtility.readIdentifier(in, nodes.size());
            I3dExportableShape shape = (I3dExportableShape) nodes.get(id);

            if (shape == null) {
                throw new IOException("Referenced shape cannot be read");
            }

			// With betterReferences each geometry block starts with its geometry id, the same kind
			// of id shape references point to.
			if (header.getOption(I3dOptionsHeader.Option.betterReferences)) {
				long geomId = IOUtility.readLong(in);
				shape.importSetGeometryId(geomId);
			}

            // The count is of floats, not vertices; with three floats per vertex, 300 floats give
            // 100 vertex shades below.
            int vertexCount = readCount();
            float[] vertices = readFloats(vertexCount);
            shape.setVertices(vertices);

			int hasVertexShading = 0;
			if (header.getOption(I3dOptionsHeader.Option.betterReferences)) {
				// Only with betterReferences does each shape carry its own shading flag byte;
				// otherwise the header's vertexShading option alone decides, and either one set is
				// enough.
				hasVertexShading = (int) IOUtility.readNumber(in, Byte.BYTES);
			}
            if (hasVertexShading == 1 || header.getOption(I3dOptionsHeader.Option.vertexShading)) {
                int[] vertexShades = readShades(vertexCount / 3);
                shape.setVertexShades(vertexShades);
            }

            if (!header.getOption(I3dOptionsHeader.Option.explodedGeometry)) {
                int indicesCount = readCount();

                // The byte width of each index is derived from the index count, so writer and
                // reader must use the same IOUtility rule.
                int reqBytes = IOUtility.getRequiredBytes(indicesCount);

                int[] faces = readIndices(indicesCount, reqBytes);
                shape.setIndices(faces);
            }

            if (header.getOption(I3dOptionsHeader.Option.textures)) {

                // UV sets are buffered rather than applied at once, because setUVCoordinates needs
                // the geometry texture count that is read after them.
                ArrayList<Integer> uvLevelList = new ArrayList<>(2);
                ArrayList<float[]> uvCoordsList = new ArrayList<>(2);

                int uvLevelCount = IOUtility.readInt(in);

                for (int k = 0; k < uvLevelCount; k++) {
                    int uvLevel = IOUtility.readInt(in);
                    float[] uvCoords = readFloats(readCount());
                    uvLevelList.add(uvLevel);
                    uvCoordsList.add(uvCoords);
                }

				int numGeomTextures = 0;
				if (!header.getOption(I3dOptionsHeader.Option.betterReferences)) {
					// read geometry textures
					if (header.getOption(I3dOptionsHeader.Option.geometryTextures)) {

						// Geometry textures exist only without betterReferences; with
						// betterReferences the count stays 0 when UVs are set.
						numGeomTextures = readCount();

						for (int t = 0; t < numGeomTextures; t++) {
							int textureId = IOUtility.readIdentifier(in, textures.size());
							if (textureId != I3dWriter.NULL_ID) {
								shape.setGeometryTexture(t, textures.get(textureId));
							}
						}
					}
				}

                // add the UV levels
                for (int k = 0; k < uvLevelCount; k++) {
                    shape.setUVCoordinates(uvCoordsList.get(k), uvLevelList.get(k), numGeomTextures);
                }
            }
        }
    }

    private int readCount() throws IOException {
        int count = IOUtility.readInt(in);
        // Counts feed loop bounds and initial array sizes, so a negative value is rejected as
        // corruption.
        if (count < 0) {
            throw new IOException("Invalid count " + count + ", possibly corrupted i3d data");
        }
        return count;
    }

    private float[] readFloats(int count) throws IOException {
        // The array starts at no more than ARRAY_CHUNK entries and grows only as values are
        // actually read, so a large count does not force a matching allocation before the data is
        // there. For 10000 floats the size goes 4096, 8192, then 10000; a count of 0 gives an
        // empty array.
        float[] values = new float[Math.min(count, ARRAY_CHUNK)];
        for (int c = 0; c < count; c++) {
            if (c == values.length) {
                // Doubling in long avoids int overflow, and the cap at count makes the last growth
                // land exactly on the final length.
                values = Arrays.copyOf(values, (int) Math.min(count, 2L * values.length));
            }
            values[c] = IOUtility.readFloat(in);
        }
        return values;
    }

    private int[] readShades(int count) throws IOException {
        int[] values = new int[Math.min(count, ARRAY_CHUNK)];
        for (int c = 0; c < count; c++) {
            if (c == values.length) {
                values = Arrays.copyOf(values, (int) Math.min(count, 2L * values.length));
            }
            int value = in.read();
            // in.read returns -1 at end of stream; without this check it would be stored as a
            // shade value.
            if (value < 0) {
                throw new EOFException("Unexpected end of i3d data");
            }
            values[c] = value;
        }
        return values;
    }

    private int[] readIndices(int count, int reqBytes) throws IOException {
        int[] values = new int[Math.min(count, ARRAY_CHUNK)];
        for (int c = 0; c < count; c++) {
            if (c == values.length) {
                values = Arrays.copyOf(values, (int) Math.min(count, 2L * values.length));
            }
            // Each index is read with the byte width chosen from the index count and narrowed to
            // int.
            values[c] = (int) IOUtility.readNumber(in, reqBytes);
        }
        return values;
    }

    /**
     * @return The header of the file which is readed.
     */
    public I3dOptionsHeader getHeader() {
        return header;
    }

    /**
     * @return The root node of the loaded i3d file.
     */
    public I3dExportable getRoot() {
        return root;
    }

    /**
     * Closing goes through the GZIP wrapper when there is one, and any IOException on close is
     * ignored.
     */
    public void close() {
        try {
            in.close();
        }
        catch (IOException e) {
        }
    }

    public ArrayList<I3dExportableBookmarksNode> getBookmarksNodes() {
        // Each call builds a new list from the map's values, in HashMap order, which need not
        // follow the file order.
        ArrayList<I3dExportableBookmarksNode> list = new ArrayList<>();
        list.addAll(bookmarksNodes.values());
        return list;
    }

    public ArrayList<I3dExportableCamera> getCameras() {
        // Like getBookmarksNodes, this returns a fresh list in map order; cameras the factory
        // declined to create are absent.
        ArrayList<I3dExportableCamera> list = new ArrayList<>();
        list.addAll(cameras.values());
        return list;
    }
}
