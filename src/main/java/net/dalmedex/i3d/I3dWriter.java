/*
 * Serializes a tree of exportable scene items into a binary .i3d stream: an uncompressed header of
 * magic bytes and option flags, followed by sections that are gzip-compressed when the compressed
 * option is set. The constructor does all the work in a fixed order. It writes the header, wraps
 * the stream if needed, and has initialize walk the tree breadth-first to give nodes, materials,
 * textures, cameras and bookmark nodes their own ids starting at 1. It then writes the textures,
 * cameras, materials, scene, geometry and bookmarks sections. Every section writer looks ids up in
 * the maps that initialize filled, so those maps must be complete before any section is written.
 * The caller finishes with flush or close.
 */
package net.dalmedex.i3d;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.zip.GZIPOutputStream;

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
 * Class that writes a {@link I3dOptionsHeader} and a tree of
 * {@link I3dExportable} to an output stream. The <code>I3dWriter</code> takes
 * cares of resolving the {@link I3dExportable}s to unique, numeric ids that can
 * later on be used to reference between themselves or materials.
 * 
 */
public class I3dWriter {

  /**
   * Ids handed out by initialize start at 1 in every table, so 0 is left free to mean "no item"
   * wherever an id is written.
   */
  protected static int NULL_ID = 0;

  /**
   * Destination for every section after the header: the caller's stream, or a gzip wrapper around
   * it when compression is on.
   */
  private OutputStream out;
  private I3dOptionsHeader header;
  private I3dExportable root;

  /**
   * Every node reached from root, including reference targets, mapped to its node id; its size is
   * also the bound passed with each node identifier.
   */
  private Map<I3dExportable, Integer> nodes;
  /**
   * Materials that initialize found on shapes or shape references, depending on the
   * betterMaterials option, mapped to their material ids.
   */
  private Map<I3dExportableMaterial, Integer> materials;
  private Map<I3dExportableTexture, Integer> textures;
  private Map<I3dExportableCamera, Integer> cameras;
  /**
   * Camera and bookmark nodes also keep their entry in nodes, so each has two ids: one in the
   * scene and one in its own section.
   */
  private Map<I3dExportableBookmarksNode, Integer> bookmarksNodes;

  private I3dProgressBarInterface i3dProgressBar;

  /**
   * Same as the full constructor without progress reporting.
   */
  public I3dWriter(OutputStream out, I3dOptionsHeader header, I3dExportable root) throws IOException {
    this(out, header, root, null);
  }

  /**
   * Creates a I3dWriter that writes the options header and tree to an output
   * stream.
   * 
   * @param out
   *          destination where the .i3d file will be writen to.
   * @param header
   *          options header to write to output stream.
   * @param root
   *          tree of items to convert and write to output stream.
   * @param i3dProgressBar
   *          optional progress display, may be null.
   */
  public I3dWriter(OutputStream out, I3dOptionsHeader header, I3dExportable root,
                   I3dProgressBarInterface i3dProgressBar) throws IOException {

    this.i3dProgressBar = i3dProgressBar;

    // The flag is read before writing because the header itself must go out on the raw stream.
    boolean compressed = header.getOption(I3dOptionsHeader.Option.compressed);

    // The header is written before the gzip wrapper exists, so the magic bytes and option flags
    // stay readable without decompressing.
    writeHeader(out, header);

    // The assignment also rebinds the local parameter, so nothing below can reach the unwrapped
    // stream by mistake.
    this.out = compressed ? (out = new GZIPOutputStream(out, 8192)) : out;

    this.root = root;
    this.header = header;

    // Must run before any write method, because all of them look ids up in the maps it builds.
    initialize(header);

    // The sections are written in this order, and each optional section is present only when its
    // option is set, so a reader has to check the same options in the same order.
    if (header.getOption(I3dOptionsHeader.Option.textures)) {
      writeTextures();
    }
    if (header.getOption(I3dOptionsHeader.Option.cameras)) {
      writeCameras();
    }
    writeMaterials();
    writeScene();
    writeGeometry();
    if (header.getOption(I3dOptionsHeader.Option.bookmarks)) {
      writeBookmarks(header.getOption(I3dOptionsHeader.Option.pathtype));
    }

    finalize();
  }

  /**
   * Writes options header to an output stream
   * 
   * @param out
   *          destination where the .i3d file will be writen to.
   * @param header
   *          options header to write to output stream.
   * @throws IOException
   *           in case an I/O error occurs.
   */
  private static void writeHeader(OutputStream out, I3dOptionsHeader header) throws IOException {

    // Three ASCII magic bytes identify the format.
    out.write(new byte[] { (byte) 'i', (byte) '3', (byte) 'd' });

    Map<I3dOptionsHeader.Option, Boolean> options = header.getOptions();

    // Each option then takes two bytes: OutputStream.write(int) keeps only the low 8 bits of the
    // option id, followed by a 0 or 1 value byte.
    IOUtility.writeInt(out, options.size());

    for (I3dOptionsHeader.Option option : options.keySet()) {
      out.write(option.getID());
      out.write(header.getOption(option) ? 1 : 0);
    }
  }

  /**
   * Builds all five id tables in one breadth-first pass from root. Ids are handed out in the order
   * items are first seen. For example, a root with children A and B, where A is a reference to C
   * that has no children, gives root=1, A=2, B=3, C=4.
   */
  private void initialize(I3dOptionsHeader header) {
    nodes = new HashMap<I3dExportable, Integer>();
    materials = new HashMap<I3dExportableMaterial, Integer>();
    textures = new HashMap<I3dExportableTexture, Integer>();
    cameras = new HashMap<I3dExportableCamera, Integer>();
    bookmarksNodes = new HashMap<I3dExportableBookmarksNode, Integer>();

    Queue<I3dExportable> queue = new LinkedList<I3dExportable>();

    queue.add(root);

    int nodeIndex = 1, materialId = 1, textureId = 1, cameraId = 1, bookmarksNodeId = 1;

    while (!queue.isEmpty()) {
      I3dExportable node = queue.poll();

      // A node reached a second time, as a shared child or a reference target, keeps its first id,
      // and this check also keeps a cycle from looping forever.
      if (nodes.containsKey(node)) {
        continue;
      }

      nodes.put(node, nodeIndex++);

      // Shape references are tested before shapes, and writeScene uses the same order, so a node
      // that is both is always handled as a shape reference.
      if (node instanceof I3dExportableShapeReference) {
        I3dExportableShapeReference shapeReference = (I3dExportableShapeReference) node;

        // With betterReferences set, textures come from the shape reference's own texture list.
        // Without it, they come from shapes' geometry textures further down.
        if (header.getOption(I3dOptionsHeader.Option.betterReferences)) {

          int numTextures = shapeReference.exportGetNumTextures();

          if (numTextures > 0) {
            for (int i = 0; i < numTextures; ++i) {
              I3dExportableTexture texture = shapeReference.exportGetTexture(i);

              if (texture != null && !textures.containsKey(texture)) {
                textures.put(texture, textureId++);
              }
            }
          }
        }
        // betterMaterials moves material collection from shapes to shape references; the two
        // branches never both register materials in the same run.
        if (header.getOption(I3dOptionsHeader.Option.betterMaterials)) {
          Object material = shapeReference.exportGetMaterial();

          if (material != null && material instanceof I3dExportableMaterial
              && !materials.containsKey(material)) {
            materials.put((I3dExportableMaterial) material, materialId++);
          }
        }
      } else if (node instanceof I3dExportableShape) {
        I3dExportableShape shape = (I3dExportableShape) node;

        if (!header.getOption(I3dOptionsHeader.Option.betterMaterials)) {

          // Only an object that is an I3dExportableMaterial is registered; any other value leaves
          // the shape without a material id.
          Object material = shape.getMaterial();

          if (material != null && material instanceof I3dExportableMaterial
              && !materials.containsKey(material)) {
            materials.put((I3dExportableMaterial) material, materialId++);

            // The diffuse texture is registered only when its material is new, because materials
            // already in the table had their texture registered the first time.
            I3dExportableTexture texture = ((I3dExportableMaterial) material).getDiffuseTexture();

            if (texture != null && !textures.containsKey(texture)) {
              textures.put(texture, textureId++);
            }
          }
        }
        if (!header.getOption(I3dOptionsHeader.Option.betterReferences)
            && header.getOption(I3dOptionsHeader.Option.geometryTextures)) {

          int numGeometryTextures = shape.getNumGeometryTextures();

          if (numGeometryTextures > 0) {
            for (int i = 0; i < numGeometryTextures; ++i) {
              I3dExportableTexture texture = shape.getGeometryTexture(i);

              if (texture != null && !textures.containsKey(texture)) {
                textures.put(texture, textureId++);
              }
            }
          }
        }
      } else if (node instanceof I3dExportableReference) {
        I3dExportableReference reference = (I3dExportableReference) node;

        // Reference targets are queued even if they are not children of any node, so
        // writeReference can find an id for them.
        Object obj = reference.getReference();
        if (obj != null && obj instanceof I3dExportable && !nodes.containsKey(obj)) {
          queue.add((I3dExportable) obj);
        }
      }
      else if (node instanceof I3dExportableCamera) {
        I3dExportableCamera camera = (I3dExportableCamera) node;

        cameras.put(camera, cameraId++);
      }
      else if (node instanceof I3dExportableBookmarksNode) {
        I3dExportableBookmarksNode bookmarksNode = (I3dExportableBookmarksNode) node;

        bookmarksNodes.put(bookmarksNode, bookmarksNodeId++);
      }
      // Children are enqueued for every node type, and anything that is not an I3dExportable is
      // skipped, which matches the child lists written by writeScene.
      Iterator<?> children = node.getChildrenIterator();

      while (children.hasNext()) {
        Object o = children.next();
        if (o instanceof I3dExportable) {
          queue.add((I3dExportable) o);
        }
      }
    }
  }

  /**
   * Writes the geometry section: a shape count, then one record per shape with the node id, vertex
   * floats, optional shading bytes, indices and UV sets. Non-shape nodes add nothing to the output
   * but still advance the progress counter.
   */
  private void writeGeometry() throws IOException {
    if (i3dProgressBar != null)
      i3dProgressBar.startProgress("Writing geometry", nodes.size());
      
    int progressCounter = 0;
    int geometryCount = 0;

    // The shape count has to come before the records, so the node table is scanned once just to
    // count shapes.
    for (I3dExportable node : nodes.keySet()) {
      if (node instanceof I3dExportableShape) {
        ++geometryCount;
      }
    }

    IOUtility.writeInt(out, geometryCount);

    int count;
    for (I3dExportable node : nodes.keySet()) {
      if (!(node instanceof I3dExportableShape)) {
        ++progressCounter;
        continue;
      }

      I3dExportableShape shape = (I3dExportableShape) node;

      // The shape is identified by its node id, which links this record to the shape's entry in
      // the scene section.
      IOUtility.writeIdentifier(out, nodes.get(node), nodes.size());

      if (header.getOption(I3dOptionsHeader.Option.betterReferences)) {
        IOUtility.writeLong(out, shape.exportGetGeometryId());
      }

      // The count is in float values, not vertices. For example, three vertices with xyz give 9,
      // and the byte array must be 36 bytes because 36 / Float.BYTES = 9.
      int vertexCount = shape.getVertexValuesCount();

      count = 0;

      IOUtility.writeInt(out, vertexCount);

      byte[] byteArray = shape.getVertexByteArray();

      if (byteArray.length > 0) {
        count = byteArray.length / Float.BYTES;

        out.write(byteArray);

        byteArray = null;
      }

      // The count is already written, so a mismatch throws to stop the stream from carrying a
      // record that disagrees with its own header.
      if (count != vertexCount) {
        throw new IOException(new StringBuilder(
            "Reported number of vertices diffrent from actual number of vertices. ").append(count)
            .append(" vs ").append(vertexCount).toString());
      }

      boolean hasVertexShading = false;

      // The per-shape shading flag byte exists only with betterReferences. Without it, shading
      // data is written for every shape when the vertexShading option is set.
      if (header.getOption(I3dOptionsHeader.Option.betterReferences)) {
        hasVertexShading = shape.exportHasVertexShading();

        IOUtility.writeNumber(out, hasVertexShading ? 1 : 0, Byte.BYTES);
      }

      if (hasVertexShading || header.getOption(I3dOptionsHeader.Option.vertexShading)) {
        count = 0;

        byteArray = shape.getShadingByteArray();

        if (byteArray.length > 0) {
          count = byteArray.length;

          out.write(byteArray);

          byteArray = null;
        }

        // One shade byte per vertex is expected. With 9 vertex values that is 9 / 3 = 3 bytes.
        if (count != vertexCount / 3) {
          throw new IOException(new StringBuilder(
              "Number of vertex shades does not match number of vertices. ").append(count)
              .append(" vs ").append(vertexCount / 3).toString());
        }
      }

      // Exploded geometry stores no index buffer, so the face count and indices are omitted
      // entirely.
      if (!header.getOption(I3dOptionsHeader.Option.explodedGeometry)) {

        int faceCount = shape.getIndexValuesCount();

        IOUtility.writeInt(out, faceCount);

        byteArray = shape.getIndicesByteArray();

        if (byteArray.length > 0) {
          out.write(byteArray);
        }

        byteArray = null;
      }

      // Each UV set is written as its level number, its value count and its coordinate bytes, in
      // the order getUVLevels returns them.
      if (header.getOption(I3dOptionsHeader.Option.textures)) {
        int[] uvLevels = shape.getUVLevels();

        IOUtility.writeInt(out, uvLevels.length);

        for (int i = 0; i < uvLevels.length; i++) {

          IOUtility.writeInt(out, uvLevels[i]);

          int uvCount = shape.getUVValuesCount(uvLevels[i]);

          IOUtility.writeInt(out, uvCount);

          byteArray = shape.getUVCoordinatesByteArray(uvLevels[i]);

          if (byteArray.length > 0) {
            out.write(byteArray);
          }

          byteArray = null;
        }

        // These option checks match the ones in initialize, which is what makes the textures.get
        // lookup below find the id.
        if (!header.getOption(I3dOptionsHeader.Option.betterReferences)
            && header.getOption(I3dOptionsHeader.Option.geometryTextures)) {

          int numGeomTextures = shape.getNumGeometryTextures();

          IOUtility.writeInt(out, numGeomTextures);

          for (int t = 0; t < numGeomTextures; ++t) {
            I3dExportableTexture geomTexture = shape.getGeometryTexture(t);
            // A null texture is written as NULL_ID. A non-null one must have been registered in
            // initialize under the same option checks.
            int textureId = geomTexture != null ? textures.get(geomTexture) : NULL_ID;
            IOUtility.writeIdentifier(out, textureId, textures.size());
          }
        }
      }
      // The progress counter counts all nodes, shapes and non-shapes alike, so it reaches
      // nodes.size() to match the total given to startProgress.
      if (i3dProgressBar != null)
        i3dProgressBar.updateProgress(progressCounter);
      progressCounter++;
    }
    if (i3dProgressBar != null)
      i3dProgressBar.endStatusDisplay();
  }

  /**
   * Each texture is written as its id and the name of its file. HashMap order means ids are not in
   * ascending order, so the id travels with each record.
   */
  private void writeTextures() throws IOException {
    IOUtility.writeInt(out, textures.size());

    for (I3dExportableTexture texture : textures.keySet()) {
      IOUtility.writeIdentifier(out, textures.get(texture), textures.size());
      IOUtility.writeString(out, texture.getFile().getName());
    }
  }

  /**
   * Each camera is written as its camera id, position, target and up vector as float arrays, and
   * its horizontal field of view.
   */
  private void writeCameras() throws IOException {
    IOUtility.writeInt(out, cameras.size());

    for (I3dExportableCamera camera : cameras.keySet()) {
      IOUtility.writeIdentifier(out, cameras.get(camera), cameras.size());
      IOUtility.writeFloatArray(out, camera.getPosition());
      IOUtility.writeFloatArray(out, camera.getTarget());
      IOUtility.writeFloatArray(out, camera.getUpVector());
      IOUtility.writeFloat(out, camera.getFieldOfViewHorz());
    }
  }

  /**
   * Each bookmarks node is written as its id, then its animations, each holding its bookmarks. The
   * animation and bookmark indices are written explicitly before each record.
   */
  private void writeBookmarks(boolean headerOptionPathType) throws IOException {
    IOUtility.writeInt(out, bookmarksNodes.size());

    for (I3dExportableBookmarksNode bookmarkNode : bookmarksNodes.keySet()) {
      IOUtility.writeIdentifier(out, bookmarksNodes.get(bookmarkNode), bookmarksNodes.size());
      IOUtility.writeInt(out, bookmarkNode.getNumAnimations());
      for (int i = 0; i < bookmarkNode.getNumAnimations(); i++) {
        IOUtility.writeInt(out, i);
        IOUtility.writeString(out, bookmarkNode.getAnimationName(i));
        IOUtility.writeFloat(out, bookmarkNode.getAnimationWaitTime(i));
        IOUtility.writeFloat(out, bookmarkNode.getAnimationFlyToTime(i));

        // The path type string is present only when the pathtype option is set, so readers have to
        // test the same option.
        if (headerOptionPathType) {
          IOUtility.writeString(out, bookmarkNode.getAnimationPathType(i));
        }
        IOUtility.writeInt(out, bookmarkNode.getNumBookmarks(i));
        for (int j = 0; j < bookmarkNode.getNumBookmarks(i); j++) {
          IOUtility.writeInt(out, j);
          IOUtility.writeString(out, bookmarkNode.getBookmarkName(i, j));
          IOUtility.writeFloatArray(out, bookmarkNode.getBookmarkPosition(i, j));
          IOUtility.writeFloatArray(out, bookmarkNode.getBookmarkTarget(i, j));
          IOUtility.writeFloatArray(out, bookmarkNode.getBookmarkUpVector(i, j));
          IOUtility.writeFloat(out, bookmarkNode.getBookmarkFieldOfViewHorz(i, j));
          // Boolean bookmark settings are written as 4-byte ints of 0 or 1, not as single bytes.
          IOUtility.writeInt(out, bookmarkNode.getBookmarkUseFlyToTime(i, j) ? 1 : 0);
          IOUtility.writeFloat(out, bookmarkNode.getBookmarkFlyToTime(i, j));
          IOUtility.writeInt(out, bookmarkNode.getBookmarkUseWaitTime(i, j) ? 1 : 0);
          IOUtility.writeFloat(out, bookmarkNode.getBookmarkWaitTime(i, j));
          IOUtility.writeString(out, bookmarkNode.getBookmarkAnnotation(i, j));
        }
      }
    }
  }

  /**
   * Each material is written as its type id, material id and name, then color data for colors,
   * then either an fx finish string or a diffuse texture id when textures are enabled.
   */
  private void writeMaterials() throws IOException {
    IOUtility.writeInt(out, materials.size());

    for (I3dExportableMaterial material : materials.keySet()) {

      IOUtility.writeInt(out, I3dExportableMaterial.Type.getType(material).getId());
      IOUtility.writeIdentifier(out, materials.get(material), materials.size());
      IOUtility.writeString(out, material.getName());

      if (material instanceof I3dExportableColor) {
        I3dExportableColor color = (I3dExportableColor) material;

        IOUtility.writeFloat(out, color.getTransparency());

        float[] c = color.getColor();

        // Color components are scaled from the 0..1 range to a byte, and the int cast truncates:
        // 0.5 becomes 127 and 1.0 becomes 255.
        out.write((int) (c[0] * 255)); // r: 0 .. 255
        out.write((int) (c[1] * 255)); // g: 0 .. 255
        out.write((int) (c[2] * 255)); // b: 0 .. 255
      }

      if (header.getOption(I3dOptionsHeader.Option.textures)) {
        // This branch must mirror initialize. Diffuse textures get ids only when betterMaterials is
        // off.
        if (header.getOption(I3dOptionsHeader.Option.betterMaterials)) {

          String fxFinish = material.exportGetFxFinish();

          // A missing finish is written as an empty string, so the field is still present.
          if (fxFinish == null) {
            fxFinish = "";
          }

          IOUtility.writeString(out, fxFinish);
        } else {
          I3dExportableTexture diffuseTexture = material.getDiffuseTexture();

          int textureId = diffuseTexture != null ? textures.get(diffuseTexture) : NULL_ID;
          IOUtility.writeIdentifier(out, textureId, textures.size());
        }
      }
    }
  }

  /**
   * Each scene node is written as its common header, a payload that depends on its type, and then
   * the ids of its exportable children. Camera and bookmarks nodes have no payload here; their
   * data is in their own sections.
   */
  private void writeScene() throws IOException {
    IOUtility.writeInt(out, nodes.size());

    for (I3dExportable node : nodes.keySet()) {
      writeNode(nodes.get(node), node);

      // Shape references are tested before shapes, so a node that is both takes the
      // shape-reference path. initialize uses the same order.
      if (node instanceof I3dExportableShapeReference) {
        writeShapeReference((I3dExportableShapeReference) node);
      } else if (node instanceof I3dExportableShape) {
        writeShape((I3dExportableShape) node);
      } else if (node instanceof I3dExportableReference) {
        writeReference((I3dExportableReference) node);
      } else if (node instanceof I3dExportableTransform) {
        writeTransformedNode((I3dExportableTransform) node);
      }

      Iterator<?> children = node.getChildrenIterator();
      // Child ids are collected first because the count has to be written before them.
      List<Integer> ids = new LinkedList<Integer>();

      // Only I3dExportable children are listed, which matches what initialize queued and gave ids.
      while (children.hasNext()) {
        Object o = children.next();
        if (o instanceof I3dExportable) {
          ids.add(nodes.get(o));
        }
      }

      IOUtility.writeInt(out, ids.size());

      for (Integer id : ids) {
        IOUtility.writeIdentifier(out, id, nodes.size());
      }
    }
  }

  /**
   * Writes a shape reference's geometry id, an optional transform, the culling mode and material
   * id, and, when textures are on, each texture id with an optional transform.
   */
  private void writeShapeReference(I3dExportableShapeReference shapeReference) throws IOException {
    long geomId = shapeReference.exportGetGeometryId();

    IOUtility.writeLong(out, geomId);

    float[] matrix = shapeReference.exportGetGeometryTransform();

    // A presence byte of 1 or 0 comes before the optional matrix, so a reader knows whether the
    // float array follows.
    int b = matrix != null ? 1 : 0;

    IOUtility.writeNumber(out, b, Byte.BYTES);

    if (b == 1) {
      IOUtility.writeFloatArray(out, matrix);
    }

    I3dExportableShapeReference.CullingType cullingType = shapeReference.exportGetCulling();

    // The culling mode is written by its enum ordinal, with the number of constants as the bound.
    IOUtility.writeIdentifier(out, cullingType.ordinal(),
        I3dExportableShapeReference.CullingType.values().length);

    Object material = shapeReference.exportGetMaterial();

    // NULL_ID stands for "no material" when the reference has none. A material missing from the
    // table makes get return null, which throws below.
    Integer materialId = NULL_ID;

    if (material != null && material instanceof I3dExportableMaterial) {
      materialId = materials.get(material);
    }

    if (materialId == null) {
      throw new IllegalStateException("trying to reference a material that does not exist under root");
    }

    IOUtility.writeIdentifier(out, materialId, materials.size());

    if (header.getOption(I3dOptionsHeader.Option.textures)) {

      int numTextures = shapeReference.exportGetNumTextures();

      IOUtility.writeInt(out, numTextures);

      for (int i = 0; i < numTextures; ++i) {
        I3dExportableTexture texture = shapeReference.exportGetTexture(i);

        int id = texture != null ? textures.get(texture) : NULL_ID;

        IOUtility.writeIdentifier(out, id, textures.size());

        matrix = shapeReference.exportGetTextureTransform(i);

        b = matrix != null ? 1 : 0;

        IOUtility.writeNumber(out, b, Byte.BYTES);

        if (b == 1) {
          IOUtility.writeFloatArray(out, matrix);
        }
      }
    }
  }

  private void writeTransformedNode(I3dExportableTransform trans) throws IOException {
    IOUtility.writeTransform(out, trans.getTransformArray());
  }

  /**
   * A plain shape carries only its material id, and only when betterReferences is off; with it on,
   * the shape payload is empty.
   */
  private void writeShape(I3dExportableShape shape) throws IOException {
    if (!header.getOption(I3dOptionsHeader.Option.betterReferences)) {
      Object material = shape.getMaterial();

      Integer materialId = NULL_ID;

      if (material != null && material instanceof I3dExportableMaterial) {
        materialId = materials.get(material);
      }

      if (materialId == null) {
        throw new IllegalStateException("trying to reference a material that does not exist under root");
      }

      IOUtility.writeIdentifier(out, materialId, materials.size());
    }
  }

  /**
   * Writes the target's node id and the reference's own transform. A target that is not an
   * I3dExportable is written as NULL_ID.
   */
  private void writeReference(I3dExportableReference reference) throws IOException {
    Integer refId = NULL_ID;

    Object ref = reference.getReference();

    if (ref != null && ref instanceof I3dExportable) {
      refId = nodes.get(ref);
    }

    if (refId == null) {
      throw new IllegalStateException("Trying to reference a node that does not exist under the root");
    }

    IOUtility.writeIdentifier(out, refId, nodes.size());
    IOUtility.writeTransform(out, reference.getTransformArray());
  }

  /**
   * Writes the header shared by every scene node: the type id, the node id and, with namedShapes,
   * the name. The node equal to root is always tagged with the root type, whatever its own type
   * is.
   */
  private void writeNode(int id, I3dExportable node) throws IOException {
    if (node.equals(root)) {
      IOUtility.writeInt(out, I3dExportable.Type.root.getId());
    } else {
      IOUtility.writeInt(out, I3dExportable.Type.getType(node).getId());
    }
    IOUtility.writeIdentifier(out, id, nodes.size());

    if (header.getOption(I3dOptionsHeader.Option.namedShapes)) {
      IOUtility.writeString(out, node.getName());
    }
  }

  /**
   * Performs any necessary cleanup.
   * 
   * @throws IOException
   *           in case an I/O error occurs.
   */
  @Override
  public void finalize() throws IOException {
  
  }

  /**
   * Flushes the active stream, which is the gzip wrapper when compression is on.
   */
  public void flush() throws IOException {
    out.flush();
  }

  /**
   * Flushes and closes the stream. With compression this also finishes the compressed data, so a
   * failure there is thrown here.
   * 
   * @throws IOException
   *           in case an I/O error occurs.
   */
  public void close() throws IOException {
    // Closing the active stream also closes the caller's stream underneath it.
    out.flush();
    out.close();
  }
}
