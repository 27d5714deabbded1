/*
 * Round-trips scenes through I3dWriter and I3dReader in memory and checks that what comes back
 * matches what went in. Each test builds a tree of ExampleModel objects and writes it into a byte
 * array with a chosen set of header options. It then reads the bytes back through
 * ExampleModel.Factory, so every object read back is an ExampleModel class and can be cast to one.
 * The helpers below hide the stream handling and the walk over child iterators. Further tests
 * cover progress callbacks, a failing output stream, cut-off input and malformed data.
 */
package net.dalmedex.i3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.dalmedex.i3d.I3dOptionsHeader.Option;
import net.dalmedex.i3d.example.Example;
import net.dalmedex.i3d.example.ExampleModel;
import net.dalmedex.i3d.model.I3dExportable;
import net.dalmedex.i3d.model.I3dExportableBookmarksNode;
import net.dalmedex.i3d.model.I3dExportableColor;
import net.dalmedex.i3d.model.I3dExportableMaterial;
import net.dalmedex.i3d.model.I3dExportableReference;
import net.dalmedex.i3d.model.I3dExportableShape;
import net.dalmedex.i3d.model.I3dExportableShapeReference;
import net.dalmedex.i3d.model.I3dExportableShapeReference.CullingType;
import net.dalmedex.i3d.model.I3dExportableTransform;

@SuppressWarnings("deprecation")
class I3dRoundTripTest {

    /**
     * Twelve distinct values, so an array read back reordered or shortened fails
     * assertArrayEquals; it is used both as a geometry transform and as a texture transform.
     */
    private static final float[] MATRIX = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

    /**
     * Switches on exactly the options passed; any option not passed keeps the value a new
     * I3dOptionsHeader gives it.
     */
    private static I3dOptionsHeader header(Option... options) {
        I3dOptionsHeader header = new I3dOptionsHeader();
        for (Option option : options) {
            header.setOption(option, true);
        }
        return header;
    }

    /**
     * The writer is closed before toByteArray is taken. The disk-full check in
     * compressedFileReadsBackTheSame shows that close still writes to the stream, so taking the
     * bytes earlier could miss part of the file.
     */
    private static byte[] write(I3dExportable root, Option... options) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new I3dWriter(out, header(options), root).close();
        return out.toByteArray();
    }

    /**
     * Reading goes through ExampleModel.Factory, so the reader builds the plain classes from
     * ExampleModel; casts such as the one in name() rely on that.
     */
    private static I3dReader read(byte[] data) throws IOException {
        return new I3dReader(new ByteArrayInputStream(data), new ExampleModel.Factory());
    }

    private static I3dReader roundTrip(I3dExportable root, Option... options) throws IOException {
        return read(write(root, options));
    }

    /**
     * The child list is rebuilt on every call, indexed from zero in iteration order; an index past
     * the end throws IndexOutOfBoundsException.
     */
    private static I3dExportable child(I3dExportable node, int index) {
        return children(node).get(index);
    }

    private static List<I3dExportable> children(I3dExportable node) {
        List<I3dExportable> list = new ArrayList<>();
        for (Iterator<?> it = node.getChildrenIterator(); it.hasNext();) {
            list.add((I3dExportable) it.next());
        }
        return list;
    }

    private static ExampleModel.Texture texture(String name) {
        ExampleModel.Texture texture = new ExampleModel.Texture();
        texture.setFile(new File(name));
        return texture;
    }

    /**
     * Works only on ExampleModel textures, which is what the factory creates on reading; any other
     * texture type throws ClassCastException.
     */
    private static String name(Object texture) {
        return ((ExampleModel.Texture) texture).getFile().getName();
    }

    @Test
    void namedSceneReadsBackAsWritten() throws IOException {
        ExampleModel.Node scene = Example.buildScene();
        ExampleModel.Transform moved = (ExampleModel.Transform) child(scene, 0);
        I3dExportableShape square = (I3dExportableShape) child(moved, 0);
        // A second top-level child that points at the square with its own 16-float transform, so
        // the file must hold one node that refers to another.
        ExampleModel.Reference reference = new ExampleModel.Reference();
        reference.setName("copy");
        reference.setReference(square);
        reference.setTransformArray(new float[] { 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 5, 6, 7, 1 });
        scene.addChild(reference);

        I3dExportable root = roundTrip(scene, Option.namedShapes).getRoot();

        // describe covers names, vertex and index counts and the colour material of every node, so
        // a single string comparison checks the whole tree.
        assertEquals(Example.describe(scene, ""), Example.describe(root, ""));
        I3dExportableTransform readMoved = (I3dExportableTransform) child(root, 0);
        assertArrayEquals(moved.getTransformArray(), readMoved.getTransformArray());
        I3dExportableShape readSquare = (I3dExportableShape) child(readMoved, 0);
        assertArrayEquals(square.getVertexByteArray(), readSquare.getVertexByteArray());
        assertArrayEquals(square.getIndicesByteArray(), readSquare.getIndicesByteArray());
        I3dExportableColor red = (I3dExportableColor) readSquare.getMaterial();
        assertEquals("red", red.getName());
        assertArrayEquals(new float[] { 1, 0, 0 }, red.getColor());
        I3dExportableReference readReference = (I3dExportableReference) child(root, 1);
        // assertSame: the reader must resolve the reference to the very shape object it read, not
        // to a separate copy.
        assertSame(readSquare, readReference.getReference());
        assertArrayEquals(reference.getTransformArray(), readReference.getTransformArray());
    }

    @Test
    void compressedFileReadsBackTheSame() throws IOException {
        ExampleModel.Node scene = Example.buildScene();
        byte[] data = write(scene, Option.namedShapes, Option.compressed);

        I3dReader reader = read(data);

        // The header read back must still report compressed, not only the header used for writing.
        assertTrue(reader.getHeader().getOption(Option.compressed));
        assertEquals(Example.describe(scene, ""), Example.describe(reader.getRoot(), ""));
        I3dExportableShape square = (I3dExportableShape) child(child(reader.getRoot(), 0), 0);
        assertArrayEquals(((I3dExportableShape) child(child(scene, 0), 0)).getVertexByteArray(),
                square.getVertexByteArray());

        // A one-element array lets the anonymous stream see a flag that the test flips later; a
        // captured local must be effectively final.
        boolean[] diskFull = { false };
        OutputStream disk = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (diskFull[0]) {
                    throw new IOException("disk full");
                }
            }
        };
        // The writer is built while writes still succeed, then the stream starts failing, so close
        // must pass the IOException on rather than swallow it.
        I3dWriter writer = new I3dWriter(disk, header(Option.compressed), scene);
        diskFull[0] = true;
        assertThrows(IOException.class, writer::close);
    }

    @Test
    void vertexShadesAndExplodedGeometry() throws IOException {
        ExampleModel.Node root = new ExampleModel.Node();
        ExampleModel.Shape shape = new ExampleModel.Shape();
        shape.setVertices(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0 });
        // 200 and 255 lie above the signed byte range, so the check shows one-byte shades survive
        // bit for bit.
        shape.setVertexShades(new int[] { 10, 200, 255 });
        shape.setIndices(new int[] { 0, 1, 2 });
        root.addChild(shape);

        I3dExportableShape read = (I3dExportableShape) child(
                roundTrip(root, Option.vertexShading, Option.explodedGeometry).getRoot(), 0);

        assertArrayEquals(shape.getVertexByteArray(), read.getVertexByteArray());
        assertArrayEquals(shape.getShadingByteArray(), read.getShadingByteArray());
        // With explodedGeometry the test expects no indices back, even though three were written.
        assertEquals(0, read.getIndexValuesCount());
    }

    @Test
    void texturesUvLevelsAndGeometryTextures() throws IOException {
        ExampleModel.Material wood = new ExampleModel.Material();
        wood.setName("wood");
        wood.setDiffuseTexture(texture("wood.png"));
        ExampleModel.Shape shape = new ExampleModel.Shape();
        shape.setMaterial(wood);
        shape.setVertices(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0 });
        shape.setIndices(new int[] { 0, 1, 2 });
        shape.setUVCoordinates(new float[] { 0, 0, 1, 0, 1, 1 }, 0, 0);
        // UV levels 0 and 3 with none between, so the levels must come back as the same numbers,
        // {0, 3}, not renumbered.
        shape.setUVCoordinates(new float[] { 0.5f, 0.5f, 1, 0.5f, 1, 1 }, 3, 0);
        shape.setGeometryTexture(0, texture("light.jpg"));
        // A null slot between two textures must read back as null, and the count must stay 3.
        shape.setGeometryTexture(1, null);
        shape.setGeometryTexture(2, texture("dirt.png"));
        ExampleModel.Node root = new ExampleModel.Node();
        root.addChild(shape);

        I3dExportableShape read = (I3dExportableShape) child(
                roundTrip(root, Option.textures, Option.geometryTextures).getRoot(), 0);

        I3dExportableMaterial material = (I3dExportableMaterial) read.getMaterial();
        assertEquals("wood", material.getName());
        assertEquals("wood.png", name(material.getDiffuseTexture()));
        assertArrayEquals(new int[] { 0, 3 }, read.getUVLevels());
        assertArrayEquals(shape.getUVCoordinatesByteArray(0), read.getUVCoordinatesByteArray(0));
        assertArrayEquals(shape.getUVCoordinatesByteArray(3), read.getUVCoordinatesByteArray(3));
        assertEquals(3, read.getNumGeometryTextures());
        assertEquals("light.jpg", name(read.getGeometryTexture(0)));
        assertNull(read.getGeometryTexture(1));
        assertEquals("dirt.png", name(read.getGeometryTexture(2)));
    }

    @Test
    void betterReferencesCarryGeometryIdsAndShapeReferences() throws IOException {
        ExampleModel.Material steel = new ExampleModel.Material();
        steel.setName("steel");
        steel.importSetFxFinish("brushed");
        ExampleModel.ShapeReference instance = new ExampleModel.ShapeReference();
        // 7_000_000_000 is above Integer.MAX_VALUE, so it only survives if the id is carried as a
        // long; the shaded shape shares this id and the plain shape uses 8.
        instance.importSetGeometryId(7_000_000_000L);
        instance.importSetGeometryTransform(MATRIX);
        instance.importSetCullingType(CullingType.CullingFront);
        instance.importSetMaterial(steel);
        instance.importAddTexture(texture("steel.png"), MATRIX);
        // The second texture has no transform; null must come back as null.
        instance.importAddTexture(texture("scratches.png"), null);
        ExampleModel.Shape shaded = new ExampleModel.Shape();
        shaded.importSetGeometryId(7_000_000_000L);
        shaded.setVertices(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0 });
        shaded.setVertexShades(new int[] { 1, 2, 3 });
        ExampleModel.Shape plain = new ExampleModel.Shape();
        plain.importSetGeometryId(8);
        plain.setVertices(new float[] { 0, 0, 0 });
        ExampleModel.Node root = new ExampleModel.Node();
        root.addChild(instance);
        root.addChild(shaded);
        root.addChild(plain);

        // vertexShading is not among these options, yet the shaded shape's shades are expected
        // back, while the shape without shades must report none.
        I3dExportable read = roundTrip(root, Option.betterReferences, Option.betterMaterials,
                Option.textures).getRoot();

        I3dExportableShapeReference readInstance = (I3dExportableShapeReference) child(read, 0);
        assertEquals(7_000_000_000L, readInstance.exportGetGeometryId());
        assertArrayEquals(MATRIX, readInstance.exportGetGeometryTransform());
        assertEquals(CullingType.CullingFront, readInstance.exportGetCulling());
        I3dExportableMaterial material = (I3dExportableMaterial) readInstance.exportGetMaterial();
        assertEquals("steel", material.getName());
        assertEquals("brushed", material.exportGetFxFinish());
        assertEquals(2, readInstance.exportGetNumTextures());
        assertEquals("steel.png", name(readInstance.exportGetTexture(0)));
        assertArrayEquals(MATRIX, readInstance.exportGetTextureTransform(0));
        assertEquals("scratches.png", name(readInstance.exportGetTexture(1)));
        assertNull(readInstance.exportGetTextureTransform(1));
        I3dExportableShape readShaded = (I3dExportableShape) child(read, 1);
        assertEquals(7_000_000_000L, readShaded.exportGetGeometryId());
        assertArrayEquals(shaded.getShadingByteArray(), readShaded.getShadingByteArray());
        I3dExportableShape readPlain = (I3dExportableShape) child(read, 2);
        assertEquals(8, readPlain.exportGetGeometryId());
        assertFalse(readPlain.exportHasVertexShading());
    }

    /**
     * Values depend on the bookmark index b, so swapped bookmarks fail the checks; the two flags
     * alternate (fly-to time used on bookmark 1, wait time on bookmark 0), so each boolean is
     * checked both ways.
     */
    private static ExampleModel.BookmarksNode tour() {
        ExampleModel.BookmarksNode bookmarks = new ExampleModel.BookmarksNode();
        bookmarks.addAnimations(1);
        bookmarks.setAnimationName(0, "tour");
        bookmarks.setAnimationWaitTime(0, 2);
        bookmarks.setAnimationFlyToTime(0, 3);
        bookmarks.setAnimationPathType(0, "spline");
        bookmarks.addBookmarks(0, 2);
        for (int b = 0; b < 2; b++) {
            bookmarks.setBookmarkName(0, b, "view " + b);
            bookmarks.setBookmarkPosition(0, b, new float[] { b, 0, 9 });
            bookmarks.setBookmarkTarget(0, b, new float[] { 0, b, 0 });
            bookmarks.setBookmarkUpv(0, b, new float[] { 0, 0, 1 });
            bookmarks.setBookmarkFieldOfViewHorz(0, b, 45 + b);
            bookmarks.setBookmarkUseFlyToTime(0, b, b == 1);
            bookmarks.setBookmarkFlyToTime(0, b, 1.5f);
            bookmarks.setBookmarkUseWaitTime(0, b, b == 0);
            bookmarks.setBookmarkWaitTime(0, b, 4);
            bookmarks.setBookmarkAnnotation(0, b, "note " + b);
        }
        return bookmarks;
    }

    @Test
    void camerasAndBookmarksWithAndWithoutPathType() throws IOException {
        ExampleModel.Camera camera = new ExampleModel.Camera();
        camera.setupCamera(new float[] { 1, 2, 3 }, new float[] { 4, 5, 6 }, new float[] { 0, 1, 0 }, 60);
        ExampleModel.BookmarksNode bookmarks = tour();
        ExampleModel.Node root = new ExampleModel.Node();
        root.addChild(camera);
        root.addChild(bookmarks);

        // The same tree is written twice: with pathtype the path type reads back as spline,
        // without it as null, and every other value must match both times.
        for (boolean pathType : new boolean[] { true, false }) {
            I3dReader reader = pathType
                    ? roundTrip(root, Option.cameras, Option.bookmarks, Option.pathtype)
                    : roundTrip(root, Option.cameras, Option.bookmarks);

            // Cameras and bookmark nodes are found through the reader's own lists, not by walking
            // the tree.
            assertEquals(1, reader.getCameras().size());
            ExampleModel.Camera readCamera = (ExampleModel.Camera) reader.getCameras().get(0);
            assertArrayEquals(camera.getPosition(), readCamera.getPosition());
            assertArrayEquals(camera.getTarget(), readCamera.getTarget());
            assertArrayEquals(camera.getUpVector(), readCamera.getUpVector());
            assertEquals(60, readCamera.getFieldOfViewHorz());
            assertEquals(1, reader.getBookmarksNodes().size());
            I3dExportableBookmarksNode read = reader.getBookmarksNodes().get(0);
            assertEquals(1, read.getNumAnimations());
            assertEquals("tour", read.getAnimationName(0));
            assertEquals(2, read.getAnimationWaitTime(0));
            assertEquals(3, read.getAnimationFlyToTime(0));
            assertEquals(pathType ? "spline" : null, read.getAnimationPathType(0));
            assertEquals(2, read.getNumBookmarks(0));
            for (int b = 0; b < 2; b++) {
                assertEquals("view " + b, read.getBookmarkName(0, b));
                assertArrayEquals(bookmarks.getBookmarkPosition(0, b), read.getBookmarkPosition(0, b));
                assertArrayEquals(bookmarks.getBookmarkTarget(0, b), read.getBookmarkTarget(0, b));
                assertArrayEquals(bookmarks.getBookmarkUpVector(0, b), read.getBookmarkUpVector(0, b));
                assertEquals(45 + b, read.getBookmarkFieldOfViewHorz(0, b));
                assertEquals(b == 1, read.getBookmarkUseFlyToTime(0, b));
                assertEquals(1.5f, read.getBookmarkFlyToTime(0, b));
                assertEquals(b == 0, read.getBookmarkUseWaitTime(0, b));
                assertEquals(4, read.getBookmarkWaitTime(0, b));
                assertEquals("note " + b, read.getBookmarkAnnotation(0, b));
            }
        }
    }

    @Test
    void writeReportsProgress() throws IOException {
        // Records the callbacks in call order so the test can check the first and last calls.
        List<String> calls = new ArrayList<>();
        I3dProgressBarInterface progress = new I3dProgressBarInterface() {
            public void startProgress(String text, int max) {
                calls.add("start " + max);
            }

            public void updateProgress(int value) {
                calls.add("update " + value);
            }

            public void endStatusDisplay() {
                calls.add("end");
            }
        };

        new I3dWriter(new ByteArrayOutputStream(), header(), Example.buildScene(), progress).close();

        // buildScene holds three nodes (root, transform and shape), and the first call must be
        // startProgress with max 3; only the second entry is checked to be an update, and the last
        // must be end.
        assertEquals("start 3", calls.get(0));
        assertTrue(calls.get(1).startsWith("update "));
        assertEquals("end", calls.get(calls.size() - 1));
    }

    @Test
    void nonAsciiStringsReadBackAsWritten() throws IOException {
        ExampleModel.Material material = new ExampleModel.Material();
        // Accented characters in a material name, a texture file name and a shape name must all
        // compare equal after reading, so strings must round-trip beyond ASCII.
        material.setName("Crème");
        material.setDiffuseTexture(texture("façade.png"));
        ExampleModel.Shape shape = new ExampleModel.Shape();
        shape.setName("Café");
        shape.setMaterial(material);
        ExampleModel.Node root = new ExampleModel.Node();
        root.addChild(shape);

        I3dExportableShape read = (I3dExportableShape) child(
                roundTrip(root, Option.namedShapes, Option.textures).getRoot(), 0);

        assertEquals("Café", read.getName());
        material = (ExampleModel.Material) read.getMaterial();
        assertEquals("Crème", material.getName());
        assertEquals("façade.png", name(material.getDiffuseTexture()));
    }

    @Test
    void truncatedFileFailsAtEndOfData() throws IOException {
        byte[] data = write(Example.buildScene(), Option.namedShapes);

        // Losing the tail of the file must end in EOFException, not another exception or a partly
        // read tree.
        assertThrows(EOFException.class, () -> read(Arrays.copyOf(data, data.length - 48)));

        // cut inside the last annotation string, the file's last field
        ExampleModel.Node root = new ExampleModel.Node();
        root.addChild(tour());
        byte[] withBookmarks = write(root, Option.bookmarks);
        // Even a single missing byte must be noticed.
        assertThrows(EOFException.class, () -> read(Arrays.copyOf(withBookmarks, withBookmarks.length - 1)));
    }

    @Test
    void malformedDataIsRejected() throws IOException {
        // Data that begins x3d instead of i3d must be refused with an IOException.
        assertThrows(IOException.class, () -> read(new byte[] { 'x', '3', 'd', 0, 0, 0, 0 }));
        // Data that begins i3d but continues with values the reader does not accept must fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> read(new byte[] { 'i', '3', 'd', 1, 0, 0, 0, 99, 1 }));

        // The shape reports three more vertex values than its vertex bytes hold; writing must
        // detect the mismatch and throw IOException.
        ExampleModel.Shape shape = new ExampleModel.Shape() {
            @Override
            public int getVertexValuesCount() {
                return super.getVertexValuesCount() + 3;
            }
        };
        shape.setVertices(new float[] { 0, 0, 0 });
        ExampleModel.Node root = new ExampleModel.Node();
        root.addChild(shape);
        assertThrows(IOException.class, () -> write(root));
    }
}
