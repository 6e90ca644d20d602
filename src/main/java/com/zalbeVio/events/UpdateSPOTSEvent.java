/*
 * Declares an empty class that carries no data, so only its type identifies it.
 */
package com.zalbeVio.events;

public class UpdateSPOTSEvent {
}
