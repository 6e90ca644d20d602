/*
 * Describes a sample video by an aspect ratio and a width fixed at construction, plus a file path
 * that stays null until setAbsolutePath is called.
 */
package com.zalbeVio.models;

public class SampleVideo
{
	private final AspectRatio aspectRatio;
	private final int videoWidth;
	private String absolutePath;
	
	public SampleVideo(AspectRatio aspectRatio, int videoWidth)
	{
		this.aspectRatio = aspectRatio;
		this.videoWidth = videoWidth;
	}
	
	public AspectRatio getAspectRatio()
	{
		return aspectRatio;
	}
	
	public String getAbsolutePath()
	{
		return absolutePath;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setAbsolutePath(String localPath)
	{
		this.absolutePath = localPath;
	}
	
	public enum AspectRatio
	{
		SixteenByNine,
		
		ThreeByFive,
		
		TwoByThree
	}
}
