// Stand-in for com.shockwave.pdfium.PdfDocument (pdfium's native Android libraries cannot load
// here). It holds the document loaded with Apache PDFBox.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }
}
