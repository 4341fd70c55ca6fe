/*
 * Stand-in for net.sourceforge.zbar.ImageScanner (the ZBar barcode reader's Java binding, a native
 * library no repository serves). Written from its one caller, QRFragment: it hands the grey frame
 * on to the ZXing reader (com.google.zxing:core), which reads QR codes and the common 1D and 2D
 * barcodes.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

	private final MultiFormatReader reader = new MultiFormatReader();
	private int xDensity = 1;
	private int yDensity = 1;
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public ImageScanner() {

	}

	/**
	 * Sets X_DENSITY or Y_DENSITY (for every symbology; the symbology is not told apart). With
	 * both 0 nothing is scanned; when either is 1 (every line) the reader tries harder, also
	 * turning the frame for 1D codes.
	 */
	public void setConfig(int symbology, int config, int value) {

		if (config == Config.X_DENSITY) {
			xDensity = value;
		} else if (config == Config.Y_DENSITY) {
			yDensity = value;
		}
	}

	/**
	 * Reads the codes in the image.
	 *
	 * @return how many codes were read (0: none); getResults gives them
	 */
	public int scanImage(Image image) {

		List<Symbol> symbols = new ArrayList<Symbol>();
		if (xDensity > 0 || yDensity > 0) {
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			if (xDensity == 1 || yDensity == 1) {
				hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			}
			LuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
			try {
				Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
				symbols.add(new Symbol(result.getText()));
			} catch (NotFoundException e) {
				// No code in this frame.
			} finally {
				reader.reset();
			}
		}
		results = new SymbolSet(symbols);
		return symbols.size();
	}

	/**
	 * The codes read by the last scanImage.
	 */
	public SymbolSet getResults() {

		return results;
	}
}
