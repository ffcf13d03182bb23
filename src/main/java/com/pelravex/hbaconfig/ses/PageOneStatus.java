/*
 * Parses an SES page whose first byte is 1 and uses it to slice a matching status page into typed
 * element lists. The constructor keeps the generation number and the type descriptor headers.
 * getElementStatus accepts a status page only when the page's generation equals the stored one. It
 * then returns a lazily filled list of ElementStatus subclasses for one element type.
 */
package com.pelravex.hbaconfig.ses;

import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.List;

class PageOneStatus {
	private final int generation;
	private final int[] typeDescHeaders;

	PageOneStatus(ByteBuffer page1) {
		if (page1.get(0) != 1) {
			throw new IllegalArgumentException("Invalid SES page 1 data");
		}

		int numSubEncs = page1.get(1) & 0xFF;

		if (numSubEncs != 0) {
			throw new UnsupportedOperationException("This enclosure has subenclosures, which is not currently " + "supported.  Please contact technical support.");
		}

		generation = page1.getInt(4);

		int descHeader = page1.getInt(8);
		// Reading big-endian, byte 10 gives the number of type descriptor headers. Byte 11 gives
		// the descriptor's length minus its 4-byte header. Example: 0x24 makes descLength 40, so
		// reading resumes at offset 48.
		int descLength = (descHeader & 0xFF) + 4;
		typeDescHeaders = new int[(descHeader >> 8) & 0xFF];

		page1.position(8 + descLength);
		// skip over each subenclosure descriptor by its length
		for (int i = 0; i < numSubEncs; i++) {
			descHeader = page1.getInt();
			page1.position(page1.position() + (descHeader & 0xFF));
		}

		for (int i = 0; i < typeDescHeaders.length; i++) {
			typeDescHeaders[i] = page1.getInt();
		}

	}

	/**
	 * Create an {@link ElementStatus} from this page one data. If the generation of this page one
	 * doesn't match the given page two data, this returns null.
	 * 
	 * @param page2
	 *            status page
	 * @param elemType
	 *            required element type
	 * @return a List of SES elements, or null if generations don't match
	 */
	public List<ElementStatus> getElementStatus(ByteBuffer page2, byte elemType) {
		// Bytes 4–7 of the status page hold its generation; a mismatch returns null rather than a
		// list.
		if (generation != page2.getInt(4)) {
			return null;
		}

		return SesElementList.create(typeDescHeaders, page2, elemType);

	}

	private static class SesElementList extends AbstractList<ElementStatus> {
		private final byte type;
		private final int count;
		private final ByteBuffer page2;
		private final ElementStatus[] elems;

		static SesElementList create(int[] typeDescHeaders, ByteBuffer page2, byte elemType) {
			// Status words start at offset 8. Each type takes one overall word plus one word per
			// element. Example: preceding types with 2 and 3 elements move offset to 8 + 12 + 16 =
			// 36.
			int offset = 8;
			int numElems = 0;
			for (int header : typeDescHeaders) {
				// After the shift, bits 8–15 hold the header's type code and bits 0–7 its element
				// count.
				header >>>= 16;
				numElems = (header & 0xFF);
				if (header >>> 8 == elemType) {
					// skip the overall status element
					offset += 4;
					break;
				} else {
					numElems++;
					offset += numElems * 4;
					numElems = 0;
				}
			}

			// numElems is zero here when no header matched or the matching type has no elements. A
			// zero-length window at offset 0 then gives an empty list.
			if (numElems == 0) {
				offset = 0;
			}

			// The duplicate has its own position and limit, so the caller's buffer is untouched,
			// while the bytes stay shared.
			page2 = page2.duplicate();
			page2.position(offset).limit(offset + (numElems * 4));

			return new SesElementList(page2, elemType);
		}

		private SesElementList(ByteBuffer page2, byte type) {
			count = page2.remaining() / 4;
			this.page2 = page2;
			this.type = type;
			elems = new ElementStatus[count];
		}

		@Override
		public ElementStatus get(int i) {
			// Each element is decoded on first access and cached in elems.
			ElementStatus e = elems[i];
			if (e == null) {
				e = createElement(i);
				elems[i] = e;
			}
			return e;
		}

		@Override
		public int size() {
			return count;
		}

		private ElementStatus createElement(int i) {
			int position = page2.position();
			// The absolute read from the window's start leaves the position unchanged, so elements
			// can be fetched in any order.
			int status = page2.getInt(position + (i * 4));

			switch (type) {
			case DeviceStatus.ELEMENT_TYPE:
				return new DeviceStatus(status);
			case PowerSupplyStatus.ELEMENT_TYPE:
				return new PowerSupplyStatus(status);
			case CoolingStatus.ELEMENT_TYPE:
				return new CoolingStatus(status);
			case TempStatus.ELEMENT_TYPE:
				return new TempStatus(status);
			case ArrayStatus.ELEMENT_TYPE:
				return new ArrayStatus(status);
			}
			// Unrecognised type codes fall back to the base ElementStatus.
			return new ElementStatus(status);
		}
	}
}
