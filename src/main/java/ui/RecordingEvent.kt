package ui

/** Sent on the app's event bus when the live-class list is switched to recordings (true) or back. */
class RecordingEvent(val isRecording: Boolean?)
