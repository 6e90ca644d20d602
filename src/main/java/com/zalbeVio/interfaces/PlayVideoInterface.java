/*
 * Callback pair that lets video playback code show or hide its host's background view.
 */
package com.zalbeVio.interfaces;

public interface PlayVideoInterface
{
	void showBackGroundView();
	void hideBackGroundView();
}
