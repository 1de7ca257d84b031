/*
 * Lists the subregions of session.selectedRegion, which must be set before the screen opens.
 */
package com.braladex.taxi.activity;

import java.util.List;

import core.AppContext;

/** The subregions of the region that was long-pressed. */
public class Subregions extends Orders {
    @Override
    protected List<?> items() {
        return AppContext.session.selectedRegion.subregions;
    }
}
