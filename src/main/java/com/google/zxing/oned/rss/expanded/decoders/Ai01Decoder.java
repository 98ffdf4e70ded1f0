/*
 * Builds the "(01)" text: a digit read from bits 4 to 7, then appendDigitGroups from bit 8, then
 * decodeAllCodes from bit 48.
 */
package com.google.zxing.oned.rss.expanded.decoders;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

final class Ai01Decoder extends BarcodeBuilder {

  Ai01Decoder(BitArray information) {
    super(information);
  }

  @Override
  public String parseInformation() throws FormatException, NotFoundException {
    StringBuilder buff = new StringBuilder();
    buff.append("(01)");
    // Equals 4, the length of "(01)", so it is the index in buff where the first digit lands.
    int initialPosition = buff.length();
    // Four bits give a value from 0 to 15, appended as decimal text.
    int firstDigit = getGeneralDecoder().extractNumericValueFromBitArray(4, 4);
    buff.append(firstDigit);

    appendDigitGroups(buff, 8, initialPosition);

    return getGeneralDecoder().decodeAllCodes(buff, 48);
  }

}
