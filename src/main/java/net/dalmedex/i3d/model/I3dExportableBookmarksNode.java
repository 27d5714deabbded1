/*
 * Holds camera animations addressed by animIdx, each with its own wait, fly-to time, path type and
 * list of bookmarks addressed by bookmarkIdx. A bookmark stores a camera view (position, target,
 * up vector, horizontal field of view), optional per-bookmark wait and fly-to times switched by
 * their use flags, a thumbnail image and an annotation.
 */
package net.dalmedex.i3d.model;

import java.awt.image.BufferedImage;

public interface I3dExportableBookmarksNode {

	public void addAnimations(int numAnims);

	public void setAnimationName(int animIdx, String name);

	public void setAnimationWaitTime(int animIdx, float waitTime);

	public void setAnimationFlyToTime(int animIdx, float flyToTime);

	public void setAnimationPathType(int animIdx, String pathType);

	/**
	 * Bookmarks are counted per animation, so the bookmark indices of one animation are
	 * independent of the others.
	 */
	public void addBookmarks(int animIdx, int numBookmarks);

	public void setBookmarkName(int animIdx, int bookmarkIdx, String name);

	public void setBookmarkPosition(int animIdx, int bookmarkIdx, float[] position);

	public void setBookmarkTarget(int animIdx, int bookmarkIdx, float[] target);

	public void setBookmarkUpv(int animIdx, int bookmarkIdx, float[] upVector);

	public void setBookmarkFieldOfViewHorz(int animIdx, int bookmarkIdx, float fieldOfViewHorz);

	public void setBookmarkUseWaitTime(int animIdx, int bookmarkIdx, boolean useWaitTime);

	public void setBookmarkWaitTime(int animIdx, int bookmarkIdx, float waitTime);

	public void setBookmarkUseFlyToTime(int animIdx, int bookmarkIdx, boolean useFlyToTime);

	public void setBookmarkFlyToTime(int animIdx, int bookmarkIdx, float flyToTime);

	public void setBookmarkThumbnail(int animIdx, int bookmarkIdx, BufferedImage thumbnail);

	public void setBookmarkAnnotation(int animIdx, int bookmarkIdx, String annotation);

	public int getNumAnimations();

	public String getAnimationName(int animIdx);

	public float getAnimationWaitTime(int animIdx);

	public float getAnimationFlyToTime(int animIdx);
	
	/**
	 * Gives the range of bookmarkIdx values for the animation at animIdx.
	 */
	public int getNumBookmarks(int animIdx);
	
	public String getAnimationPathType(int animIdx);

	public String getBookmarkName(int animIdx, int bookmarkIdx);

	public float[] getBookmarkPosition(int animIdx, int bookmarkIdx);

	public float[] getBookmarkTarget(int animIdx, int bookmarkIdx);

	public float[] getBookmarkUpVector(int animIdx, int bookmarkIdx);

	public float getBookmarkFieldOfViewHorz(int animIdx, int bookmarkIdx);

	public boolean getBookmarkUseWaitTime(int animIdx, int bookmarkIdx);

	public float getBookmarkWaitTime(int animIdx, int bookmarkIdx);

	public boolean getBookmarkUseFlyToTime(int animIdx, int bookmarkIdx);

	public float getBookmarkFlyToTime(int animIdx, int bookmarkIdx);

	public BufferedImage getBookmarkThumbnail(int animIdx, int bookmarkIdx);

	public String getBookmarkAnnotation(int animIdx, int bookmarkIdx);

}
