/*
 * Stand-in for net.sourceforge.zbar.ImageScanner (the ZBar barcode reader's Java binding, a native
 * library no repository serves). Written from its one caller, QRFragment: it hands the grey frame
 * on to the ZXing reader (com.google.zxing:core), which reads QR codes and the common 1D and 2D
 * barcodes.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {

	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public ImageScanner() {

	}

	/**
	 * QRFragment sets X_DENSITY and Y_DENSITY to 1 (every column and row). ZXing has no such
	 * setting; the reader always scans with TRY_HARDER, its nearest one, so there is nothing to change.
	 */
	public void setConfig(int symbology, int config, int value) {

	}

	/**
	 * Reads the codes in the image.
	 *
	 * @return how many codes were read (0: none); getResults gives them
	 */
	public int scanImage(Image image) {

		List<Symbol> symbols = new ArrayList<Symbol>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
			symbols.add(new Symbol(result.getText()));
		} catch (NotFoundException e) {
			// No code in this frame.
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
