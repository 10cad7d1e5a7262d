package com.DorroLin.ToMarket;

import org.junit.Before;

/** Tests that begin at ToMarket's list, the agreement accepted, with the data layer at hand. */
abstract class StartedApp {

    protected ToMarket toMarket;
    protected ToMarketDal dal;

    @Before
    public void start() {
        toMarket = Screens.startAccepted();
        dal = new ToMarketDal(toMarket).open();
    }
}
