/*
 * Holds back frame sets until engine speed has stayed at or above 200 for queueSize sets whose
 * getTime() values are exactly 1000 apart. A missing or low speed, or any other gap between sets,
 * empties the queue. Once the queue is full, each call returns the oldest queued set. For example,
 * with queueSize 3 and sets at 0, 1000 and 2000, the first two calls return null, the third
 * returns the set at 0, and a set at 3000 then returns the set at 1000.
 */
package com.weltetia.candy.failure;

import com.weltetia.candy.decode.Value;
import com.weltetia.candy.io.CanList;

import java.util.LinkedList;

class EngineSpeedValidator {
    private static final double ENGINE_SPEED_LIMIT = 200;
    private final int queueSize;
    private final EngineSpeedExtractor extractor;
    private final LinkedList<CanList> queue = new LinkedList<>();

    EngineSpeedValidator(EngineSpeedExtractor extractor, int queueSize) {
        this.queueSize = queueSize;
        this.extractor = extractor;
    }

    CanList validate(CanList canList){
        final Value value = extractor.extract(canList);
        if(value == null || value.toDouble() < ENGINE_SPEED_LIMIT){
            queue.clear();
            return null;
        }
        if(!queue.isEmpty() && (canList.getTimestamp().getTime() - queue.getLast().getTimestamp().getTime()) != 1000){
            queue.clear();
        }
        queue.add(canList);
        if(queue.size() < queueSize){
            return null;
        }
        return queue.poll();
    }
}
