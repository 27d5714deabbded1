/*
 * A named material with an fx finish string, and a two-way mapping between material kinds and
 * numeric ids.
 */
package net.dalmedex.i3d.model;

public interface I3dExportableMaterial {

	public String getName();

	public void setName(final String name);

	/**
	 * @deprecated
	 */
	@Deprecated
	public I3dExportableTexture getDiffuseTexture();

	/**
	 * @deprecated
	 * @param texture sets diffuse texture
	 */
	@Deprecated
	public void setDiffuseTexture(I3dExportableTexture texture);

	public enum Type {
		empty(1), color(2);

		private int id;

		private Type(final int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Only color materials get their own kind; every other material maps to empty.
		 */
		public static Type getType(final I3dExportableMaterial n) {
			if (n instanceof I3dExportableColor) {
				return color;
			}
			return empty;
		}

		/**
		 * An unknown id throws instead of returning a default kind.
		 */
		public static Type getType(final int id) {
			for (Type t : Type.values()) {
				if (t.getId() == id) {
					return t;
				}
			}
			throw new IllegalArgumentException("Invalid Type id");
		}

	};

	public String exportGetFxFinish();

	public void importSetFxFinish(String fxFinish);

}
