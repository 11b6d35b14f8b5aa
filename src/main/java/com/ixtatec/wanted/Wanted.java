/*
 * Entry midlet: hands a new GameScreen to GameMidlet, and StubHelper.init runs once when the class
 * loads.
 */
package com.ixtatec.wanted;

import unnamed.GameMidlet;
import unnamed.GameScreen;
import unnamed.StubHelper;

public class Wanted extends GameMidlet {
    public Wanted() {
        super(new GameScreen());
    }

    static {
        StubHelper.init();
    }
}
