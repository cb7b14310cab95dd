/*
 * Prints brightness lookup tables twice. The first pass prints 256-entry unsigned-char array
 * declarations. The second prints one indexed BRIGHTNESS_EFFECT table that adds NOOP and NORMAL
 * rows. writeGammaTable derives each row from a scale and an exponent.
 */
package com.albenex.pss.manager.export;

public class MakeGammaTables {
	public static void main(String[] args) {
		for (int language = 0; language < 2; ++language) {
			if (language == 1) {
				System.out.println("private static BRIGHTNESS_EFFECT = {");
			}
			if (language == 1) {
				writeGammaTable(language,0,"NOOP",1,1);
			}
			writeGammaTable(language,1,"V_DARK",0.45, 1);
			writeGammaTable(language,2,"DARK",0.7, 1);
			if (language == 1) {
				writeGammaTable(language,3,"NORMAL",1,  1);
			}
			writeGammaTable(language,4,"BRIGHT",1,  0.75);
			writeGammaTable(language,5,"V_BRIGHT",1,  0.5);
			if (language == 1) {
				System.out.println("};");
			}
			System.out.println();
		}
	}

	private static void writeGammaTable(int language, int index, String name, double scale, double gamma) {
		if (language == 0) {
			System.out.print("static const unsigned char LOOKUP_" + name + "[256] = {");
		} else {
			System.out.print(("    " + index + ": [").concat(" // " + name));
		}
		for (int i = 0; i < 256; ++i) {
			double value = i / 256.0;
			// E.g. BRIGHT (exponent 0.75) at i=16 gives 0.0625^0.75 = 0.125, times 256 = 32.
			// V_DARK at i=128 gives 0.45 * 0.5 * 256 = 57.6, rounded to 58.
			double output = scale * Math.pow(value, gamma);
			// The clamp keeps i=255 at 255 and every value within one unsigned byte.
			int scaledOutput = (int) Math.max(0, Math.min(255, Math.round(output * 256.0)));

			if (i % 32 == 0) {
				System.out.println();
				System.out.print(language == 0 ? "    " : "        ");
			}
			System.out.print(scaledOutput);
			if (i < 255) {
				System.out.print(",");
			}
		}
		System.out.println();
		if (language == 0) {
			System.out.println("};");
		} else {
			// Index 5 is the last row printed, so only it omits the trailing comma.
			System.out.println(index == 5 ? "    ]" : "    ],");
		}
	}
}
