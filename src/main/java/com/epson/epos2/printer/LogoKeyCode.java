package com.epson.epos2.printer;

/**
 * Element type of LFCPrinter.getLogoList.
 */
public class LogoKeyCode
{
}
