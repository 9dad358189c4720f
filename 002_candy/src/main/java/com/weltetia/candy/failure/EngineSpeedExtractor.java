/*
 * Looks up the "EngineSpeed" value extractor once when constructed and returns the first value it
 * lists for a given frame set. extract expects listValues to return at least one element.
 */
package com.weltetia.candy.failure;

import com.weltetia.candy.decode.Decoder;
import com.weltetia.candy.decode.Value;
import com.weltetia.candy.decode.ValueExtractor;
import com.weltetia.candy.io.CanList;

class EngineSpeedExtractor {
    private final ValueExtractor extractor;

    EngineSpeedExtractor(Decoder decoder) {
        this.extractor = decoder.getValueExtractor("EngineSpeed");
    }

    Value extract(CanList canList){
        final Value[] values = extractor.listValues(canList);
        return values[0];
    }

}
