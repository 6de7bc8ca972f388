/*
 * Mutable description of one queued stitching job: source folder, image count, coverage in
 * degrees, angle and GPS position; for background jobs, mState picks the step this entry performs
 * and mFileName names its image.
 */
package com.quarirex.photaf.stitching;

public class StitchConfiguration {
	public String		m_FolderName			= "";
	public int			m_CurrentBitmapIndex	= 0;
	public float		m_PanoramaCoverage		= 0;
	public float		m_Angle					= 0;
	public boolean		m_IsStitched			= true;
	public boolean		m_HasGps				= false;
	public double		m_Latitude				= 0;
	public double		m_Longitude				= 0;
	
	public boolean 			m_BackgroundJob	= false;
	
	public enum BackgroundState
	{	
		BG_START,
		BG_ADD,
		BG_FINISH,
		BG_CANCEL
	};
	
	public BackgroundState mState = BackgroundState.BG_START;
	public String		mFileName = "";
	/**
	 * Set by the service to the notification id used for this job.
	 */
	public int			m_Id			= 0;
}
