/*
 * Applet subclass whose main loads two native libraries by name and then drives the shared
 * signature applet. The applet is told to write to the relative folder _aaa and to sign page 1 of
 * a PDF at x 10, y 15. A private helper prints a fixed instant, the current time and the gap
 * between them.
 */
package it.lanvilia.pa.kernel.ds.test.applet;

import it.lanvilia.pa.digitalsignature.ds.applet.DS_SignatureApplet;

import java.applet.Applet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DS_Test extends Applet 
{

	private static final long	serialVersionUID	= 1L;

	public static void main(String[] args) {

			// Both libraries must be on java.library.path; if one is missing, UnsatisfiedLinkError
			// stops main before any signing.
			System.loadLibrary("OCFPCSC1");
			
			System.loadLibrary("pkcs11wrapper");
		
			DS_SignatureApplet ds_SignatureApplet = new DS_SignatureApplet();
			String file2SignName = "build.properties";
			String outputpath = "_aaa";
			ds_SignatureApplet.setOutPath(outputpath);
			
			String filePDFToSign = "civiliaTestOpen/De.pdf";
			int pageNum = 1;
			int x = 10;
			int y = 15;
			ds_SignatureApplet.signPdfDocument(filePDFToSign, pageNum, x, y);
			
	}
	
	private void testTimeStamp() {
		// Fixed instant in epoch milliseconds, parsed from a string.
		long myUTCtime = new Long("1360938173312").longValue();

		
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss,SSS ");
		// The GMT-05:00 calendar does not change the printed text, because sdf formats the Date in
		// its own default zone.
		TimeZone tz = TimeZone.getTimeZone("GMT-05:00");
		
		Calendar calendar = Calendar.getInstance(tz);
		calendar.setTimeInMillis(myUTCtime);
		

		System.out.println("GregorianCalendar  "+sdf.format(calendar.getTime()));
		
		calendar.setTimeInMillis(new Date().getTime());
		System.out.println("GregorianCalendar  "+sdf.format(calendar.getTime()));

		Date myDate	= new Date();
		long milis = myDate.getTime();
		System.out.println("milliseconds:"+milis);
		
		
		// Milliseconds elapsed from the fixed instant to now, positive while now is later.
		long difference= milis-myUTCtime;
		System.out.println(difference);

	}
}
