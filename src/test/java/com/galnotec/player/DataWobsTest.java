/*
 * Writes one presentation in @BeforeClass, in which senders marked to send at the start drive the
 * in-ports of each data wob, and starts it once. Each test then reads the resulting values
 * straight from the running wobs. The tests only read, so their order does not matter, and
 * @AfterClass closes the shared player.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import authoring.ContentWriter;
import wobs.bool.player.BoolWob;
import wobs.color.player.ColorWob;
import wobs.number.player.NumberWob;
import wobs.number2d.player.Number2DWob;
import wobs.text.player.TextWob;

/** The data wobs' ports, each driven at the start by wobs that send their values then. */
public class DataWobsTest {

    private static ContentWriter w;
    private static ContentWriter.Wob main;
    private static Player player;

    // Number
    private static ContentWriter.Wob numberSet, numberPushed, numberFromText, numberFromBadText, numberNotSent;
    // Text
    private static ContentWriter.Wob textSet, textPushed, text2_5, text12, text12_25, textShifted, textShiftedEmpty;
    // Bool
    private static ContentWriter.Wob boolSet, boolPushed;
    // Color
    private static ContentWriter.Wob colorSet, colorPushed, colorPushedText, colorShifted, colorHashText, colorPlainText, colorBadText;
    // Number2D
    private static ContentWriter.Wob pointSet, pointSetXY, pointPushed, pointPushedX, pointPushedY;

    /** A wob that sends its value at the start, wired to the target's in-port. */
    private static void send(ContentWriter.Wob sender, int outPort, ContentWriter.Wob target, int inPort) {
        // The sender is also added to the main scene, so it runs and fires at the start.
        sender.wire(outPort, target, inPort);
        main.add(sender);
    }

    private static ContentWriter.Wob add(ContentWriter.Wob wob) {
        main.add(wob);
        return wob;
    }

    /** A pulse at the start to the target's in-port. */
    private static void trigger(ContentWriter.Wob target, int inPort) {
        send(w.bool(true, true), 1, target, inPort);
    }

    @BeforeClass
    public static void start() throws Exception {
        w = new ContentWriter();
        main = w.scene(320, 240, 0x000000, 0, false);

        // Number in-ports: 1 sets the value, 2 pushes it to out-port 1 and 3 parses text.
        numberSet = add(w.number(0, false));
        send(w.number(4.5, true), 1, numberSet, 1);
        final ContentWriter.Wob numberSource = add(w.number(6, false));
        numberPushed = add(w.number(0, false));
        numberSource.wire(1, numberPushed, 1);
        trigger(numberSource, 2);
        numberFromText = add(w.number(1, false));
        send(w.text("3.25", true), 1, numberFromText, 3);
        numberFromBadText = add(w.number(1, false));
        // "abc" is no number, so numberFromBadText keeps its 1.
        send(w.text("abc", true), 1, numberFromBadText, 3);
        numberNotSent = add(w.number(1, false));
        // The sender's start flag is false, so nothing reaches numberNotSent and it keeps its 1.
        send(w.number(9, false), 1, numberNotSent, 1);

        // Text in-ports: 1 sets the value, 2 pushes it, 3 converts a number and 4 appends text, or
        // removes the last character when the text is empty.
        textSet = add(w.text("", false));
        send(w.text("hi", true), 1, textSet, 1);
        final ContentWriter.Wob textSource = add(w.text("pushed", false));
        textPushed = add(w.text("", false));
        textSource.wire(1, textPushed, 1);
        trigger(textSource, 2);
        text2_5 = add(w.text("", false));
        // The three number cases cover a fraction, a whole number and two decimal places.
        send(w.number(2.5, true), 1, text2_5, 3);
        text12 = add(w.text("", false));
        send(w.number(12, true), 1, text12, 3);
        text12_25 = add(w.text("", false));
        send(w.number(12.25, true), 1, text12_25, 3);
        textShifted = add(w.text("ab", false));
        send(w.text("c", true), 1, textShifted, 4);
        textShiftedEmpty = add(w.text("xy", false));
        send(w.text("", true), 1, textShiftedEmpty, 4);

        boolSet = add(w.bool(false, false));
        send(w.bool(true, true), 1, boolSet, 1);
        final ContentWriter.Wob boolSource = add(w.bool(true, false));
        boolPushed = add(w.bool(false, false));
        boolSource.wire(1, boolPushed, 1);
        trigger(boolSource, 2);

        colorSet = add(w.color(0, false));
        send(w.color(0x123456, true), 1, colorSet, 1);
        final ContentWriter.Wob colorSource = add(w.color(0xA1B2C3, false));
        colorPushed = add(w.color(0, false));
        colorPushedText = add(w.text("", false));
        // colorSource sends its colour on out-port 1 and its text form on out-port 2, which the
        // test expects as "#a1b2c3".
        colorSource.wire(1, colorPushed, 1).wire(2, colorPushedText, 1);
        trigger(colorSource, 2);
        colorShifted = add(w.color(0x123456, false));
        // Starting from 0x123456, 300 on port 3 clamps red to 0xFF, -5 on port 4 clamps green to 0
        // and 16.7 on port 5 cuts blue to 16, giving 0xFF0010.
        send(w.number(300, true), 1, colorShifted, 3);
        send(w.number(-5, true), 1, colorShifted, 4);
        send(w.number(16.7, true), 1, colorShifted, 5);
        colorHashText = add(w.color(0, false));
        // Port 6 parses hex text with or without a leading hash. "zz" fails and leaves 0x111111 in
        // place.
        send(w.text("#0a0b0c", true), 1, colorHashText, 6);
        colorPlainText = add(w.color(0, false));
        send(w.text("ff8800", true), 1, colorPlainText, 6);
        colorBadText = add(w.color(0x111111, false));
        send(w.text("zz", true), 1, colorBadText, 6);

        pointSet = add(w.number2D(0, 0, false));
        send(w.number2D(1, 2, true), 1, pointSet, 1);
        pointSetXY = add(w.number2D(0, 0, false));
        // Ports 2 and 3 set x and y one at a time, so the point becomes [5.0,6.0].
        send(w.number(5, true), 1, pointSetXY, 2);
        send(w.number(6, true), 1, pointSetXY, 3);
        final ContentWriter.Wob pointSource = add(w.number2D(7, 8, false));
        pointPushed = add(w.number2D(0, 0, false));
        pointPushedX = add(w.number(0, false));
        pointPushedY = add(w.number(0, false));
        // Out-ports 1 to 3 lead to the point, its x and its y. The triggers on in-ports 4, 5 and 6
        // together make all three arrive.
        pointSource.wire(1, pointPushed, 1).wire(2, pointPushedX, 1).wire(3, pointPushedY, 1);
        trigger(pointSource, 4);
        trigger(pointSource, 5);
        trigger(pointSource, 6);

        player = new Player(w).started();
    }

    @AfterClass
    public static void close() {
        player.close();
    }

    private static Wob wob(ContentWriter.Wob wob) {
        return player.core.wobs[wob.index];
    }

    /**
     * Reads the public field directly, so no port takes part in the check.
     */
    private static double number(ContentWriter.Wob wob) {
        return ((NumberWob) wob(wob))._value;
    }

    private static String text(ContentWriter.Wob wob) {
        return ((TextWob) wob(wob))._value;
    }

    private static int color(ContentWriter.Wob wob) {
        return ((ColorWob) wob(wob))._color;
    }

    /**
     * Points are compared through toString, which the tests expect in the form "[x,y]" with one
     * decimal place.
     */
    private static String point(ContentWriter.Wob wob) {
        return wob(wob).toString();
    }

    @Test
    public void number() {
        assertEquals(4.5, number(numberSet), 0);
        assertEquals(6, number(numberPushed), 0);
        assertEquals(3.25, number(numberFromText), 0);
        assertEquals("text that is no number leaves the value", 1, number(numberFromBadText), 0);
        assertEquals("a wob whose flag is not set sends nothing at the start", 1, number(numberNotSent), 0);
    }

    @Test
    public void text() {
        assertEquals("hi", text(textSet));
        assertEquals("pushed", text(textPushed));
        assertEquals("2.5", text(text2_5));
        assertEquals("12", text(text12));
        assertEquals("12.25", text(text12_25));
        assertEquals("abc", text(textShifted));
        assertEquals("an empty text takes the last character off", "x", text(textShiftedEmpty));
    }

    @Test
    public void bool() {
        assertEquals(true, ((BoolWob) wob(boolSet))._value);
        assertEquals(true, ((BoolWob) wob(boolPushed))._value);
    }

    @Test
    public void color() {
        assertEquals(0x123456, color(colorSet));
        assertEquals(0xA1B2C3, color(colorPushed));
        assertEquals("#a1b2c3", text(colorPushedText));
        assertEquals("red and green clamped to 0-255, blue cut to a whole number", 0xFF0010, color(colorShifted));
        assertEquals(0x0A0B0C, color(colorHashText));
        assertEquals(0xFF8800, color(colorPlainText));
        assertEquals("bad text leaves the colour", 0x111111, color(colorBadText));
    }

    @Test
    public void number2D() {
        assertEquals("[1.0,2.0]", point(pointSet));
        assertEquals("[5.0,6.0]", point(pointSetXY));
        assertEquals("[7.0,8.0]", point(pointPushed));
        assertEquals(7, number(pointPushedX), 0);
        assertEquals(8, number(pointPushedY), 0);
    }
}
