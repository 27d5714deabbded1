/*
 * Supplies the program's side of the library: simple classes that hold scene data for I3dWriter to
 * export, and a factory through which I3dReader creates the same classes and fills them. Node
 * holds a name and ordered children; Transform, Reference, Shape, ShapeReference, Camera and
 * BookmarksNode extend it, while Material, Color and Texture stand outside the tree and are
 * reached from shapes. Setters store the arrays and objects they are given without copying, so
 * changing an array after handing it over changes the model too. Shape turns its arrays into bytes
 * with the helpers at the end of the class and IOUtility.
 */
package net.dalmedex.i3d.example;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import net.dalmedex.i3d.I3dFactory;
import net.dalmedex.i3d.I3dOptionsHeader;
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
 * The caller's part of the library: plain implementations of the model interfaces and of
 * {@link I3dFactory}, as a program that writes and reads i3d files supplies them.
 */
public final class ExampleModel {

    private ExampleModel() {
    }

    /**
     * A plain scene node: a name and its children.
     */
    public static class Node implements I3dExportable {
        private String name;
        /**
         * Children keep insertion order, which is the order getChildrenIterator hands them out and
         * the order by which tests index them.
         */
        private final List<I3dExportable> children = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Iterator<?> getChildrenIterator() {
            // A live iterator over the list; adding a child while iterating makes it throw
            // ConcurrentModificationException.
            return children.iterator();
        }

        public void addChild(I3dExportable node) {
            children.add(node);
        }
    }

    public static class Transform extends Node implements I3dExportableTransform {
        /**
         * Starts as the 4x4 identity in 16 floats, so a transform that is never given a matrix
         * still has a defined one.
         */
        private float[] transformArray = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

        public float[] getTransformArray() {
            return transformArray;
        }

        public void setTransformArray(float[] transformArray) {
            this.transformArray = transformArray;
        }
    }

    public static class Reference extends Transform implements I3dExportableReference {
        /**
         * Kept as Object because getReference returns Object, though setReference accepts only
         * I3dExportable nodes.
         */
        private Object reference;

        public Object getReference() {
            return reference;
        }

        public void setReference(I3dExportable node) {
            reference = node;
        }
    }

    /**
     * A shape keeps its geometry in arrays and hands it to the writer as the bytes that
     * I3dReader reads: little-endian floats, one byte per shade, and each index in
     * IOUtility.getRequiredBytes(index count) bytes.
     */
    public static class Shape extends Node implements I3dExportableShape {
        private Object material;
        /**
         * Empty arrays rather than null, so a shape without geometry reports 0 counts, empty
         * iterators and empty byte arrays.
         */
        private float[] vertices = new float[0];
        private int[] shades = new int[0];
        private int[] indices = new int[0];
        /**
         * A TreeMap keeps the levels in ascending order, so getUVLevels returns them sorted:
         * levels set as 3 and then 0 still come out as {0, 3}.
         */
        private final Map<Integer, float[]> uvCoordinates = new TreeMap<>();
        private final List<I3dExportableTexture> geometryTextures = new ArrayList<>();
        /**
         * 0 until importSetGeometryId is called.
         */
        private long geometryId;

        public Object getMaterial() {
            return material;
        }

        public void setMaterial(I3dExportableMaterial material) {
            this.material = material;
        }

        public int getVertexValuesCount() {
            return vertices.length;
        }

        public Iterator<Float> getVertexIterator() {
            return floats(vertices);
        }

        public Iterator<Integer> getShadingIterator() {
            return Arrays.stream(shades).boxed().iterator();
        }

        public int getIndexValuesCount() {
            return indices.length;
        }

        public Iterator<Integer> getIndicesIterator() {
            return Arrays.stream(indices).boxed().iterator();
        }

        public int[] getUVLevels() {
            return uvCoordinates.keySet().stream().mapToInt(Integer::intValue).toArray();
        }

        public int getUVValuesCount(int uvLevel) {
            // For a level that was never set, get returns null and reading its length throws
            // NullPointerException.
            return uvCoordinates.get(uvLevel).length;
        }

        public Iterator<Float> getUVCoordinates(int uvLevel) {
            return floats(uvCoordinates.get(uvLevel));
        }

        /**
         * The count (of geometry textures, as I3dReader passes it) is not needed here: this shape
         * holds its geometry textures itself.
         */
        public void setUVCoordinates(float[] coordinate, int index, int count) {
            // Setting the same level again replaces its earlier coordinates.
            uvCoordinates.put(index, coordinate);
        }

        public void setVertices(float[] vertices) {
            this.vertices = vertices;
        }

        public void setVertexShades(int[] vertexShades) {
            shades = vertexShades;
        }

        public void setIndices(int[] indices) {
            this.indices = indices;
        }

        public int getNumGeometryTextures() {
            return geometryTextures.size();
        }

        public I3dExportableTexture getGeometryTexture(int idx) {
            return geometryTextures.get(idx);
        }

        public void setGeometryTexture(int idx, I3dExportableTexture texture) {
            // Pads with nulls so a slot past the end can be set: on an empty list, idx 2 adds
            // three nulls and then fills slot 2, leaving slots 0 and 1 null and a count of 3.
            while (geometryTextures.size() <= idx) {
                geometryTextures.add(null);
            }
            geometryTextures.set(idx, texture);
        }

        public byte[] getVertexByteArray() {
            return floatBytes(vertices);
        }

        public byte[] getShadingByteArray() {
            byte[] bytes = new byte[shades.length];
            for (int i = 0; i < shades.length; i++) {
                // The cast keeps the low eight bits: 200 becomes -56 and 255 becomes -1, the same
                // bits as unsigned values; 256 would become 0.
                bytes[i] = (byte) shades[i];
            }
            return bytes;
        }

        public byte[] getIndicesByteArray() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The byte width of each index comes from how many indices there are, not from the
            // largest index value.
            int bytes = IOUtility.getRequiredBytes(indices.length);
            try {
                for (int index : indices) {
                    IOUtility.writeNumber(out, index, bytes);
                }
            } catch (IOException e) {
                // The checked exception comes from the IOUtility signature, since
                // ByteArrayOutputStream does not fail; it is rethrown unchecked because this
                // method declares none.
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        }

        public byte[] getUVCoordinatesByteArray(int uvLevel) {
            return floatBytes(uvCoordinates.get(uvLevel));
        }

        public long exportGetGeometryId() {
            return geometryId;
        }

        public void importSetGeometryId(long geometryId) {
            this.geometryId = geometryId;
        }

        public boolean exportHasVertexShading() {
            // True only when shades were given; any non-empty array counts, whatever its values.
            return shades.length > 0;
        }
    }

    public static class ShapeReference extends Node implements I3dExportableShapeReference {
        /**
         * textures and textureTransforms are parallel lists read with the same index;
         * importAddTexture appends to both, so they stay the same length, and a transform may be
         * null.
         */
        private final List<I3dExportableTexture> textures = new ArrayList<>();
        private final List<float[]> textureTransforms = new ArrayList<>();
        private Object material;
        private long geometryId;
        /**
         * null until importSetGeometryTransform is called.
         */
        private float[] geometryTransform;
        /**
         * CullingBack until importSetCullingType replaces it.
         */
        private CullingType culling = CullingType.CullingBack;

        public int exportGetNumTextures() {
            return textures.size();
        }

        public I3dExportableTexture exportGetTexture(int idx) {
            return textures.get(idx);
        }

        public float[] exportGetTextureTransform(int idx) {
            return textureTransforms.get(idx);
        }

        public Object exportGetMaterial() {
            return material;
        }

        public long exportGetGeometryId() {
            return geometryId;
        }

        public float[] exportGetGeometryTransform() {
            return geometryTransform;
        }

        public CullingType exportGetCulling() {
            return culling;
        }

        public void importSetGeometryId(long geometryId) {
            this.geometryId = geometryId;
        }

        public void importSetGeometryTransform(float[] floatArray) {
            geometryTransform = floatArray;
        }

        public void importSetCullingType(CullingType culling) {
            this.culling = culling;
        }

        public void importSetMaterial(I3dExportableMaterial material) {
            this.material = material;
        }

        public void importAddTexture(I3dExportableTexture texture, float[] textureTransform) {
            textures.add(texture);
            textureTransforms.add(textureTransform);
        }
    }

    public static class Material implements I3dExportableMaterial {
        private String name;
        private I3dExportableTexture diffuseTexture;
        /**
         * null until importSetFxFinish is called.
         */
        private String fxFinish;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public I3dExportableTexture getDiffuseTexture() {
            return diffuseTexture;
        }

        public void setDiffuseTexture(I3dExportableTexture texture) {
            diffuseTexture = texture;
        }

        public String exportGetFxFinish() {
            return fxFinish;
        }

        public void importSetFxFinish(String fxFinish) {
            this.fxFinish = fxFinish;
        }
    }

    /**
     * A colour material: red, green and blue in 0..1.
     */
    public static class Color extends Material implements I3dExportableColor {
        /**
         * White until setColor is called; transparency starts at 0.
         */
        private float[] color = { 1, 1, 1 };
        private float transparency;

        public float[] getColor() {
            return color;
        }

        public float getTransparency() {
            return transparency;
        }

        public void setColor(float[] color) {
            this.color = color;
        }

        public void setTransparency(float transparency) {
            this.transparency = transparency;
        }
    }

    public static class Texture implements I3dExportableTexture {
        private File file;

        public File getFile() {
            return file;
        }

        public void setFile(File f) {
            file = f;
        }

        /**
         * @return the image in the texture's file, or null where it can't be read
         */
        public BufferedImage getTextureImage() {
            try {
                // ImageIO.read returns null when no installed reader handles the file's format,
                // and a read error is turned into null here too, so callers see null in both
                // cases.
                return ImageIO.read(file);
            } catch (IOException e) {
                return null;
            }
        }
    }

    public static class Camera extends Node implements I3dExportableCamera {
        private float[] position;
        private float[] target;
        private float[] upVector;
        private float fieldOfViewHorz;

        /**
         * Stores the four values as given; the arrays are shared with the caller, not copied.
         */
        public void setupCamera(float[] pos, float[] look, float[] up, float fovHorz) {
            position = pos;
            target = look;
            upVector = up;
            fieldOfViewHorz = fovHorz;
        }

        public float[] getPosition() {
            return position;
        }

        public float[] getTarget() {
            return target;
        }

        public float[] getUpVector() {
            return upVector;
        }

        public float getFieldOfViewHorz() {
            return fieldOfViewHorz;
        }
    }

    /**
     * Animations, each a list of camera bookmarks.
     */
    public static class BookmarksNode extends Node implements I3dExportableBookmarksNode {

        /**
         * One animation's settings and its bookmarks; the strings, pathType among them, stay null
         * unless set.
         */
        private static class Animation {
            private String name;
            private float waitTime;
            private float flyToTime;
            private String pathType;
            private final List<Bookmark> bookmarks = new ArrayList<>();
        }

        private static class Bookmark {
            private String name;
            private float[] position;
            private float[] target;
            private float[] upVector;
            private float fieldOfViewHorz;
            private boolean useWaitTime;
            private float waitTime;
            private boolean useFlyToTime;
            private float flyToTime;
            /**
             * Stays null unless setBookmarkThumbnail is called.
             */
            private BufferedImage thumbnail;
            private String annotation;
        }

        /**
         * animIdx indexes this list, and each animation holds its own bookmark list indexed by
         * bookmarkIdx.
         */
        private final List<Animation> animations = new ArrayList<>();

        /**
         * An index out of range in either list throws IndexOutOfBoundsException from List.get.
         */
        private Bookmark bookmark(int animIdx, int bookmarkIdx) {
            return animations.get(animIdx).bookmarks.get(bookmarkIdx);
        }

        public void addAnimations(int numAnims) {
            // New empty animations go after the existing ones, so earlier indices stay valid;
            // numAnims of 0 or less adds nothing.
            for (int i = 0; i < numAnims; i++) {
                animations.add(new Animation());
            }
        }

        public void setAnimationName(int animIdx, String name) {
            animations.get(animIdx).name = name;
        }

        public void setAnimationWaitTime(int animIdx, float waitTime) {
            animations.get(animIdx).waitTime = waitTime;
        }

        public void setAnimationFlyToTime(int animIdx, float flyToTime) {
            animations.get(animIdx).flyToTime = flyToTime;
        }

        public void setAnimationPathType(int animIdx, String pathType) {
            animations.get(animIdx).pathType = pathType;
        }

        public void addBookmarks(int animIdx, int numBookmarks) {
            // Appends empty bookmarks to one animation in the same way; the animation must already
            // exist.
            for (int i = 0; i < numBookmarks; i++) {
                animations.get(animIdx).bookmarks.add(new Bookmark());
            }
        }

        public void setBookmarkName(int animIdx, int bookmarkIdx, String name) {
            bookmark(animIdx, bookmarkIdx).name = name;
        }

        public void setBookmarkPosition(int animIdx, int bookmarkIdx, float[] position) {
            bookmark(animIdx, bookmarkIdx).position = position;
        }

        public void setBookmarkTarget(int animIdx, int bookmarkIdx, float[] target) {
            bookmark(animIdx, bookmarkIdx).target = target;
        }

        public void setBookmarkUpv(int animIdx, int bookmarkIdx, float[] upVector) {
            bookmark(animIdx, bookmarkIdx).upVector = upVector;
        }

        public void setBookmarkFieldOfViewHorz(int animIdx, int bookmarkIdx, float fieldOfViewHorz) {
            bookmark(animIdx, bookmarkIdx).fieldOfViewHorz = fieldOfViewHorz;
        }

        public void setBookmarkUseWaitTime(int animIdx, int bookmarkIdx, boolean useWaitTime) {
            bookmark(animIdx, bookmarkIdx).useWaitTime = useWaitTime;
        }

        public void setBookmarkWaitTime(int animIdx, int bookmarkIdx, float waitTime) {
            bookmark(animIdx, bookmarkIdx).waitTime = waitTime;
        }

        public void setBookmarkUseFlyToTime(int animIdx, int bookmarkIdx, boolean useFlyToTime) {
            bookmark(animIdx, bookmarkIdx).useFlyToTime = useFlyToTime;
        }

        public void setBookmarkFlyToTime(int animIdx, int bookmarkIdx, float flyToTime) {
            bookmark(animIdx, bookmarkIdx).flyToTime = flyToTime;
        }

        public void setBookmarkThumbnail(int animIdx, int bookmarkIdx, BufferedImage thumbnail) {
            bookmark(animIdx, bookmarkIdx).thumbnail = thumbnail;
        }

        public void setBookmarkAnnotation(int animIdx, int bookmarkIdx, String annotation) {
            bookmark(animIdx, bookmarkIdx).annotation = annotation;
        }

        public int getNumAnimations() {
            return animations.size();
        }

        public String getAnimationName(int animIdx) {
            return animations.get(animIdx).name;
        }

        public float getAnimationWaitTime(int animIdx) {
            return animations.get(animIdx).waitTime;
        }

        public float getAnimationFlyToTime(int animIdx) {
            return animations.get(animIdx).flyToTime;
        }

        public int getNumBookmarks(int animIdx) {
            return animations.get(animIdx).bookmarks.size();
        }

        public String getAnimationPathType(int animIdx) {
            return animations.get(animIdx).pathType;
        }

        public String getBookmarkName(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).name;
        }

        public float[] getBookmarkPosition(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).position;
        }

        public float[] getBookmarkTarget(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).target;
        }

        public float[] getBookmarkUpVector(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).upVector;
        }

        public float getBookmarkFieldOfViewHorz(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).fieldOfViewHorz;
        }

        public boolean getBookmarkUseWaitTime(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).useWaitTime;
        }

        public float getBookmarkWaitTime(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).waitTime;
        }

        public boolean getBookmarkUseFlyToTime(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).useFlyToTime;
        }

        public float getBookmarkFlyToTime(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).flyToTime;
        }

        public BufferedImage getBookmarkThumbnail(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).thumbnail;
        }

        public String getBookmarkAnnotation(int animIdx, int bookmarkIdx) {
            return bookmark(animIdx, bookmarkIdx).annotation;
        }
    }

    /**
     * Creates the classes above for I3dReader.
     */
    public static class Factory implements I3dFactory {
        /**
         * The header last passed to setOptionsHeader, null before that.
         */
        private I3dOptionsHeader header;

        public I3dOptionsHeader getOptionsHeader() {
            return header;
        }

        public void setOptionsHeader(I3dOptionsHeader header) {
            this.header = header;
        }

        public I3dExportable createNode() {
            return new Node();
        }

        public I3dExportableReference createReference() {
            return new Reference();
        }

        /**
         * readMaterial is not used; every Shape can take a material through setMaterial.
         */
        public I3dExportableShape createShape(boolean readMaterial) {
            return new Shape();
        }

        public I3dExportableTransform createTransform() {
            return new Transform();
        }

        public I3dExportableMaterial createMaterial() {
            return new Material();
        }

        public I3dExportableColor createColor() {
            return new Color();
        }

        public I3dExportableTexture createTexture() {
            return new Texture();
        }

        public I3dExportableCamera createCamera() {
            return new Camera();
        }

        public I3dExportableBookmarksNode createBookmarksNode() {
            return new BookmarksNode();
        }

        public I3dExportableShapeReference createShapeReference() {
            return new ShapeReference();
        }
    }

    private static Iterator<Float> floats(float[] values) {
        // Boxes each float lazily as the iterator advances, since an IntStream cannot stream
        // floats.
        return IntStream.range(0, values.length).mapToObj(i -> values[i]).iterator();
    }

    private static byte[] floatBytes(float[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // All values are written in array order; the checked exception is rethrown unchecked
            // as in getIndicesByteArray.
            IOUtility.writeFloatArray(out, values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
