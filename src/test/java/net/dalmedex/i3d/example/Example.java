/*
 * Writes a small scene to a file with named shapes switched on, reads the file back through
 * ExampleModel.Factory and prints the tree it read. buildScene and describe are public because the
 * round-trip tests also use them to build scenes and compare trees as text.
 */
package net.dalmedex.i3d.example;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import net.dalmedex.i3d.I3dOptionsHeader;
import net.dalmedex.i3d.I3dReader;
import net.dalmedex.i3d.I3dWriter;
import net.dalmedex.i3d.model.I3dExportable;
import net.dalmedex.i3d.model.I3dExportableColor;
import net.dalmedex.i3d.model.I3dExportableShape;

/**
 * Writes a small scene to the file named on the command line, reads the file back and prints the
 * scene it read.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        // Exits with status 2 unless exactly one argument is given.
        if (args.length != 1) {
            System.err.println("usage: Example FILE");
            System.exit(2);
        }
        File file = new File(args[0]);

        I3dOptionsHeader header = new I3dOptionsHeader();
        header.setOption(I3dOptionsHeader.Option.namedShapes, true);
        // try-with-resources closes the file stream after the writer's close, even when writing
        // fails.
        try (OutputStream out = new FileOutputStream(file)) {
            new I3dWriter(out, header, buildScene()).close();
        }

        I3dReader reader;
        // The buffered stream is closed when the try ends; the tree is used afterwards only
        // through getRoot.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            reader = new I3dReader(in, new ExampleModel.Factory());
        }
        System.out.println("Wrote " + file + " (" + file.length() + " bytes) and read back:");
        System.out.print(describe(reader.getRoot(), ""));
    }

    /**
     * @return a plain root node, a transform under it, and under that a shape with a colour
     *         material and two triangles
     */
    public static ExampleModel.Node buildScene() {
        ExampleModel.Color red = new ExampleModel.Color();
        red.setName("red");
        red.setColor(new float[] { 1, 0, 0 });

        ExampleModel.Shape shape = new ExampleModel.Shape();
        shape.setName("square");
        shape.setMaterial(red);
        // Four vertices as twelve floats; the six indices make two triangles that share vertices 0
        // and 2.
        shape.setVertices(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 });
        shape.setIndices(new int[] { 0, 1, 2, 0, 2, 3 });

        ExampleModel.Transform transform = new ExampleModel.Transform();
        transform.setName("moved");
        // The identity matrix except for 2, 3 and 4 in elements 12 to 14.
        transform.setTransformArray(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 2, 3, 4, 1 });
        transform.addChild(shape);

        ExampleModel.Node root = new ExampleModel.Node();
        root.setName("root");
        root.addChild(transform);
        return root;
    }

    /**
     * @return one line a node, indented by depth: its name and, for a shape, its vertex and index
     *         counts and its material's name and colour
     */
    public static String describe(I3dExportable node, String indent) {
        // A node without a name appends "null", which still compares equal between two trees.
        StringBuilder text = new StringBuilder(indent).append(node.getName());
        if (node instanceof I3dExportableShape) {
            I3dExportableShape shape = (I3dExportableShape) node;
            // Three floats per vertex: the square's 12 values give 4 vertices.
            text.append(": ").append(shape.getVertexValuesCount() / 3).append(" vertices, ")
                    .append(shape.getIndexValuesCount()).append(" indices");
            @SuppressWarnings("deprecation")
            Object material = shape.getMaterial();
            // Other material kinds add nothing, so only colour materials show up in the
            // comparison.
            if (material instanceof I3dExportableColor) {
                I3dExportableColor color = (I3dExportableColor) material;
                text.append(", material ").append(color.getName()).append(" colour ")
                        .append(Arrays.toString(color.getColor()));
            }
        }
        text.append(System.lineSeparator());
        for (Iterator<?> children = node.getChildrenIterator(); children.hasNext();) {
            // Each level of depth adds two spaces.
            text.append(describe((I3dExportable) children.next(), indent + "  "));
        }
        return text.toString();
    }
}
