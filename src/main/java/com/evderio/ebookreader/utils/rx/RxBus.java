/*
 * Keeps string-keyed subjects in a map; an enum singleton holds one shared bus.
 */
package com.evderio.ebookreader.utils.rx;

import java.util.HashMap;
import java.util.Map;

import rx.subjects.Subject;

public class RxBus {
    private final Map<String, Subject<Object,Object>> subjects = new HashMap<>();

    private enum Singleton {
        INSTANCE;

        public RxBus bus = new RxBus();
    }
}
