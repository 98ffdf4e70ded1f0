package com;

final class Ai01Decoder extends BarcodeBuilder {

  Ai01Decoder(DecoderState decoderState) {
    super(decoderState);
  }

  @Override
  public String decodeInformation() throws FormatException, NotFoundException {
    StringBuilder buff = new StringBuilder();
    buff.append("(01)");
    int initialPosition = buff.length();
    int firstDigit = getDecoderState().readField(4, 4);
    buff.append(firstDigit);

    appendDigitGroups(buff, 8, initialPosition);

    return getDecoderState().decodeGeneral(buff, 48);
  }

}
