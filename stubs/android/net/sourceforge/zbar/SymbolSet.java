/*
 * Stand-in for net.sourceforge.zbar.SymbolSet (the ZBar barcode reader's Java binding, a native
 * library no repository serves). Written from its one caller, QRFragment, which iterates it: the
 * codes read in the last scanned image.
 */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {

		this.symbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator() {

		return symbols.iterator();
	}
}
