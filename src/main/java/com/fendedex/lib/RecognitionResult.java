/*
 * Public data holder for recognition output: text fields such as name and ID numbers, int arrays
 * named as rectangles for some of them, and card image bytes or a path.
 */
package com.fendedex.lib;

public class RecognitionResult {

	public int type;
	
	public boolean result;

	public String idNumber1;
	public String idNumber2;

	public String name;
	public String idNumber;

		public int[] rectIdNumber;

		public int[] rectName;

		public String publish;
		public int[] rectPublish;

		public String licenseRenewal;
		public String licenseNumber;
		public String licenseCheckDigit;
		
		public int[] rectLicenseRenewal;
		public int[] rectLicenseNumber;
		public int[] rectLicenseCheckDigit;

		public byte[] arrCardImg;
		public String cardImgPath;
	}
