/*
 * Pairs a status code, set to 0 or 1 by runDetection, with its detections.
 */
package com.cytedor

class DetectionResults(var status: Int, var detections: List<Detection>)
