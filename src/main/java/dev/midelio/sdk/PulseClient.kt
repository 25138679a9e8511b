package dev.midelio.sdk

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

// =============================================================================
// Bootstrap / initialisation
// =============================================================================

class PulseClient(
  val sdkKey: String,
  private val kvStore: KeyValueStore,
  private val bufStore: BufferStore,
  internal val opts: PulseOptions = PulseOptions(),
  private val idGen: () -> String = { UUID.randomUUID().toString() },
) {

  // Platform endpoint calculation
  private val endpointUrl = buildEndpointUrl(opts.apiHost, sdkKey)

  // Single-threaded dispatcher: launched work runs one block at a time.
  private val _dispatcher = Dispatchers.Default.limitedParallelism(1)
  // SupervisorJob keeps one failing launched block from cancelling the scope and every other
  // pending call.
  private val _scope: CoroutineScope = CoroutineScope(_dispatcher + SupervisorJob())
  // Mutex is not reentrant, so every _flushInternal call is made outside withLock; calling it
  // while holding the lock would suspend forever on its own lock.
  private val _mutex = Mutex()

  // -------------------------------------------------------------------------
  // State vars
  // `_disabled` and `_destroyed` are @Volatile so that state-mutating public APIs
  // can update the field SYNCHRONOUSLY at call time, so calls that come after
  // disable()/destroy() on the calling thread see the new state before the
  // coroutine lands on _dispatcher.
  // -------------------------------------------------------------------------

  @Volatile private var _disabled: Boolean
  @Volatile private var _destroyed: Boolean = false

  private var _distinctId: String = ""
  private var _externalUserId: String? = null
  private var _sessionId: String = ""
  private var _flushing: Boolean = false
  private var _flushJob: Job? = null
  private var _skipNextForegroundAppOpen: Boolean = false

  // -------------------------------------------------------------------------
  // Init block — reads persisted disabled flag, then boots synchronously
  // -------------------------------------------------------------------------

  init {
    // Read the persisted disabled flag synchronously (before first network call)
    val persistedDisabled = kvStore.getBool(KEY_DISABLED)
    // Either source disables the client; the persisted flag outlives the options and is only
    // cleared by enable().
    _disabled = opts.disabled || persistedDisabled

    if (!_disabled) {
      _boot(isInitial = true)
    } else {
      if (opts.debug) {
        println("[Pulse] SDK initialised in disabled state.")
      }
    }
  }

  // -------------------------------------------------------------------------
  // Boot / session init (called from init and enable())
  // -------------------------------------------------------------------------

  private fun _boot(isInitial: Boolean = false) {
    // Bootstrap identity
    _distinctId = loadOrMintDistinctId(kvStore)
    _externalUserId = loadExternalUserId(kvStore)

    // Bootstrap session
    val sessionState = loadOrStartSession(kvStore, opts.sessionTimeoutMs)
    _sessionId = sessionState.sessionId

    if (isInitial && opts.autoCapture) {
      // The host lifecycle is expected to report the first foreground right after construction;
      // this flag keeps that report from emitting a second app_open.
      _skipNextForegroundAppOpen = true
    }

    // Computed before the launch and checked again under the lock, because another boot or a
    // restart can set the marker during the attribution wait.
    val isFirstInstall = opts.autoCapture && !kvStore.getBool(KEY_INSTALL_FIRED)

    if (opts.autoCapture) {
      // Close out the expired session first
      val expiredSessionId = sessionState.expiredSessionId
      if (expiredSessionId != null) {
        // session_end keeps the expired session's id and is enqueued before any event of the new
        // session.
        _enqueueRaw("session_end", null, expiredSessionId)
      }
      if (isFirstInstall) {
        // First launch: try to capture attribution, then emit install.
        // Runs inside a coroutine so the capture does not block the caller.
        _scope.launch {
          // 2 s ceiling with silent null fallback
          val rawAttributionValues: Map<String, PropValue>? = try {
            withTimeoutOrNull(INSTALL_ATTRIBUTION_TIMEOUT_MS) { captureRawAttribution(opts) }
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            if (opts.debug) println("[Pulse] attributionProvider.capture() threw; proceeding without attribution.")
            null
          }

          // Coerce the captured properties through the shared coercion policy
          val attributionProps = rawAttributionValues
            ?.let { coerceProperties(unwrapPropValues(it), opts.debug) }

          _mutex.withLock {
            // Bail if disabled/destroyed before we could enqueue
            if (_disabled || _destroyed) return@withLock
            // Re-check guard after the async suspension
            if (kvStore.getBool(KEY_INSTALL_FIRED)) return@withLock

            // Emit install FIRST — carry attribution properties if non-null.
            _enqueueRaw("install", attributionProps)
            // The marker is written in the same locked block as install, so install is enqueued at
            // most once per stored marker.
            kvStore.set(KEY_INSTALL_FIRED, "1")
            _enqueueRaw("app_open", null)
            // sessionState was captured during _boot, before the attribution wait, so this
            // reflects the session as it was at boot.
            if (sessionState.isNew) {
              _enqueueRaw("session_start", null)
            }
          }
          // Flush outside the mutex to avoid deadlock (flush also acquires mutex)
          try { _flushInternal() } catch (_: Exception) {}
        }
      } else {
        // Non-first-install: emit app_open (and optionally session_start)
        _enqueueRaw("app_open", null)
        if (sessionState.isNew) {
          _enqueueRaw("session_start", null)
        }
      }
    }

    // Start flush timer
    _startFlushTimer()

    // One-shot immediate flush on a normal boot; the first-install path
    // flushes inside its own coroutine. A failure leaves the buffer intact.
    if (!isFirstInstall) {
      // This block runs only after _boot returns, because launch queues it on the single-threaded
      // dispatcher.
      _scope.launch {
        try { _flushInternal() } catch (_: Exception) {}
      }
    }
  }

  private suspend fun captureRawAttribution(opts: PulseOptions): Map<String, PropValue>? = opts.attributionProvider.capture()

  private fun _startFlushTimer() {
    // Only one timer loop may exist. _stopFlushTimer clears the reference so that a later start
    // can succeed.
    if (_flushJob != null) return
    _flushJob = _scope.launch {
      while (isActive && !_disabled && !_destroyed) {
        delay(opts.flushIntervalMs)
        if (!_disabled && !_destroyed) {
          try {
            _flushInternal()
          } catch (_: Exception) {
            // Swallow so one failed flush does not end the timer loop
          }
        }
      }
    }
  }

  private fun _stopFlushTimer() {
    _flushJob?.cancel()
    _flushJob = null
  }

  // -------------------------------------------------------------------------
  // Lifecycle (called from Pulse façade)
  // -------------------------------------------------------------------------

  fun handleEnterBackground() {
    _scope.launch {
      try {
        _flushInternal()
      } catch (_: Exception) {
        // Swallow
      }
    }
  }

  fun handleEnterForeground() {
    _scope.launch {
      _mutex.withLock {
        if (_disabled || _destroyed) return@withLock
        _reevaluateSession()
      }
      if (!_disabled && !_destroyed) {
        try {
          _flushInternal()
        } catch (_: Exception) {
          // Swallow
        }
      }
    }
  }

  private fun _reevaluateSession() {
    val state = loadOrStartSession(kvStore, opts.sessionTimeoutMs)

    if (!opts.autoCapture) {
      // Without autoCapture the session id still rotates, but no lifecycle events are emitted.
      if (state.isNew) {
        _sessionId = state.sessionId
      }
      return
    }

    if (state.isNew) {
      // Emit session_end for the expired session first
      val expiredSessionId = state.expiredSessionId
      if (expiredSessionId != null) {
        _enqueueRaw("session_end", null, overrideSessionId = expiredSessionId)
      }
      // Switch to new session
      _sessionId = state.sessionId
    }

    // The initial boot already emitted app_open; skip the first foreground one
    if (_skipNextForegroundAppOpen) {
      _skipNextForegroundAppOpen = false
    } else {
      _enqueueRaw("app_open", null)
    }

    if (state.isNew) {
      _enqueueRaw("session_start", null)
    }
  }

  // -------------------------------------------------------------------------
  // Internal: build event + enqueue
  // -------------------------------------------------------------------------

  private fun _enqueueRaw(
    eventName: String,
    properties: Map<String, PropValue>?,
    overrideSessionId: String? = null,
  ) {
    // destroy() also sets _disabled, so this single check covers both states.
    if (_disabled) return

    // An empty property map is stored as null, the same as no properties.
    val event = BufferedEvent(
      client_event_id = idGen(),
      event = eventName,
      occurred_at = nowIso8601(),
      distinct_id = _distinctId,
      external_user_id = _externalUserId,
      session_id = overrideSessionId ?: _sessionId,
      properties = if (!properties.isNullOrEmpty()) properties else null,
    )

    bufStore.append(event, opts.maxBufferEvents, opts.debug)
    // Touch session on each enqueued event
    touchSession(kvStore)
  }

  // -------------------------------------------------------------------------
  // Internal: flush loop
  // -------------------------------------------------------------------------

  private fun _buildContext(): BatchContext = BatchContext(
    environment = opts.environment,
    sdkVersion = SDK_VERSION,
  )

  private suspend fun _flushInternal(retryCount: Int = 0) {
    if (_disabled || _destroyed) return

    // Guard concurrent flush calls
    val shouldFlush = _mutex.withLock {
      if (_flushing) return@withLock false
      _flushing = true
      true
    }
    if (!shouldFlush) return

    try {
      // The buffer is read once under the lock. Events appended after this point are sent by a
      // later flush.
      val (events, context) = _mutex.withLock {
        Pair(bufStore.load(), _buildContext())
      }

      // This return still runs the finally block, so _flushing is always reset.
      if (events.isEmpty()) return

      val chunks = chunkEvents(events, context)
      for (chunk in chunks) {
        // Checked before each chunk so that disable or destroy stops the rest of the batch. Unsent
        // chunks stay buffered.
        if (_disabled || _destroyed) break
        _sendChunkWithRetry(chunk, context, retryCount)
      }
    } catch (_: Exception) {
      // Keep events in buffer
      if (opts.debug) {
        println("[Pulse] Unexpected error during flush; events retained.")
      }
    } finally {
      _mutex.withLock {
        _flushing = false
      }
    }
  }

  private suspend fun _sendChunkWithRetry(
    chunk: List<BufferedEvent>,
    context: BatchContext,
    retryCount: Int,
  ) {
    if (_destroyed || _disabled) return

    val result = sendChunk(endpointUrl, context, chunk)

    when (result) {
      is FlushResult.Ok -> {
        _mutex.withLock {
          bufStore.removeByIds(result.acceptedIds)
        }
        // Rejected events are dropped per-event
        if (opts.debug && result.rejected.isNotEmpty()) {
          println("[Pulse] Server rejected events: ${result.rejected}")
        }
      }

      is FlushResult.Drop -> {
        // Whole chunk dropped — remove from buffer
        if (opts.debug) println("[Pulse] Dropping chunk: ${result.reason}")
        val ids = chunk.map { it.client_event_id }.toSet()
        _mutex.withLock {
          bufStore.removeByIds(ids)
        }
      }

      is FlushResult.Disable -> {
        // Unknown sdkKey — disable SDK
        if (opts.debug) println("[Pulse] Unknown sdkKey (404); disabling SDK. Reason: ${result.reason}")
        val ids = chunk.map { it.client_event_id }.toSet()
        _mutex.withLock {
          bufStore.removeByIds(ids)
          // Runs under the lock together with the removal, so no enqueue can land between the two
          // steps.
          _disableInternal()
        }
      }

      is FlushResult.Split -> {
        // Payload too large — binary-split and resend
        if (chunk.size <= 1) {
          // Single event still too large — drop it
          if (opts.debug) println("[Pulse] Single event too large for server; dropping.")
          val ids = chunk.map { it.client_event_id }.toSet()
          _mutex.withLock {
            bufStore.removeByIds(ids)
          }
        } else {
          // Example: 5 events split into 2 and 3. The halves reuse the same retryCount, so
          // splitting never uses up retry attempts.
          val mid = chunk.size / 2
          val left = chunk.subList(0, mid)
          val right = chunk.subList(mid, chunk.size)
          _sendChunkWithRetry(left, context, retryCount)
          _sendChunkWithRetry(right, context, retryCount)
        }
      }

      is FlushResult.Retry -> {
        // Retry after backoff
        if (retryCount >= MAX_FLUSH_RETRIES) {
          // Exhausted retries — leave events in buffer
          if (opts.debug) println("[Pulse] Max retry attempts reached; events remain in buffer.")
          return
        }

        // A server-supplied retryAfterMs takes priority over the local backoff; a zero or negative
        // value retries with no wait.
        val delayMs = result.retryAfterMs ?: backoffMs(retryCount)
        if (delayMs > 0) {
          delay(delayMs)
        }

        // Checked again after the wait, since disable or destroy may have been called during the
        // delay.
        if (_destroyed || _disabled) return

        _sendChunkWithRetry(chunk, context, retryCount + 1)
      }
    }
  }

  // -------------------------------------------------------------------------
  // Internal disable helper
  // -------------------------------------------------------------------------

  private fun _disableInternal() {
    _disabled = true
    // Persisted so the next construction starts disabled (see init) until enable() removes the
    // flag.
    kvStore.set(KEY_DISABLED, "1")
    _stopFlushTimer()
  }

  // -------------------------------------------------------------------------
  // Public API (called from Pulse façade)
  // -------------------------------------------------------------------------

  fun identify(externalUserId: String) {
    _scope.launch {
      _mutex.withLock {
        if (_disabled) return@withLock
        // An empty id is ignored, and any previously identified user is kept.
        if (externalUserId.isEmpty()) {
          if (opts.debug) println("[Pulse] identify() called with empty string; ignoring.")
          return@withLock
        }
        // Truncate to 256 UTF-16 code units
        val truncated = externalUserId.truncateToUtf16(256)
        _externalUserId = truncated
        saveExternalUserId(truncated, kvStore)
      }
    }
  }

  fun reset() {
    _scope.launch {
      _mutex.withLock {
        if (_disabled) return@withLock
        // Rotate distinct_id
        _distinctId = rotateDistinctId(kvStore)
        // Clear external_user_id
        clearExternalUserId(kvStore)
        _externalUserId = null
        // Start new session
        clearSession(kvStore)
        _sessionId = startNewSession(kvStore)
        // Re-emit boot events so post-reset activity isn't orphaned from any session
        if (opts.autoCapture) {
          _enqueueRaw("app_open", null)
          _enqueueRaw("session_start", null)
        }
      }
      try { _flushInternal() } catch (_: Exception) {}
    }
  }

  fun track(name: String, properties: Map<String, Any?>? = null) {
    _scope.launch {
      _mutex.withLock {
        if (_disabled) return@withLock
        // Length is counted in UTF-16 code units; names outside 1 to 128 are dropped, not
        // truncated.
        if (name.length < 1 || name.length > 128) {
          if (opts.debug) println("[Pulse] track() name must be 1–128 chars; got \"${name.take(64)}\".")
          return@withLock
        }
        // Reserved names only trigger a warning; the event is still enqueued.
        if (name in RESERVED_EVENT_NAMES && opts.debug) {
          println("[Pulse] track(\"$name\") uses a reserved event name. Consider using the dedicated helper instead.")
        }
        // Coerce properties through the shared coercion policy
        val coerced = coerceProperties(properties, opts.debug)
        _enqueueRaw(name, coerced)
      }
    }
  }

  // Sugar helper: emits the reserved `screen_view` event with optional context
  // merged in. When `name` is null, the context omits `screen_name`. Keys in
  // `properties` override the base `screen_name`. `properties` may be null or empty.
  fun screenView(name: String? = null, properties: Map<String, Any?>? = null) {
    _scope.launch {
      _mutex.withLock {
        if (_disabled) return@withLock
        val base: Map<String, Any?> = if (name != null) {
          mapOf("screen_name" to name)
        } else {
          emptyMap()
        }
        // In Map plus, keys from the right operand win, so a caller's screen_name replaces the
        // base value.
        val merged = base + (properties ?: emptyMap())
        // Funnel the merged map through the same coercion as track()
        val coerced = coerceProperties(merged, opts.debug)
        _enqueueRaw("screen_view", coerced)
      }
    }
  }

  // Sugar — emits the reserved `paywall_impression` event with optional properties.
  fun paywallImpression(properties: Map<String, Any?>? = null) {
    _scope.launch {
      _mutex.withLock {
        if (_disabled) return@withLock
        // Coerce through the same policy as track()
        val coerced = coerceProperties(properties, opts.debug)
        _enqueueRaw("paywall_impression", coerced)
      }
    }
  }

  // Sugar — emits the reserved `paywall_dismiss` event with optional properties.
  fun paywallDismiss(properties: Map<String, Any?>? = null) {
    _scope.launch {
      _mutex.withLock {
        if (_disabled) return@withLock
        // Coerce through the same policy as track()
        val coerced = coerceProperties(properties, opts.debug)
        _enqueueRaw("paywall_dismiss", coerced)
      }
    }
  }

  // Sugar — emits the reserved `cancel_reason` event with `{"reason": <reason>}`
  // merged with any caller-supplied properties; a `reason` key in `properties`
  // overrides the base one.
  fun cancelReason(reason: String, properties: Map<String, Any?>? = null) {
    _scope.launch {
      _mutex.withLock {
        if (_disabled) return@withLock
        val base: Map<String, Any?> = mapOf("reason" to reason)
        // A caller-supplied reason key replaces the positional reason argument.
        val merged = base + (properties ?: emptyMap())
        // Coerce the merged map through the same policy as track()
        val coerced = coerceProperties(merged, opts.debug)
        _enqueueRaw("cancel_reason", coerced)
      }
    }
  }

  suspend fun flush() {
    // destroy() sets _disabled, so this check also covers a destroyed client.
    if (_disabled) return
    // Wait for work already queued on the dispatcher before flushing
    _scope.launch { }.join()
    _flushInternal()
  }

  fun destroy() {
    if (_destroyed) return
    // Synchronous flag set so state queries immediately reflect terminal state.
    _destroyed = true
    _disabled = true
    _scope.launch {
      _mutex.withLock {
        _stopFlushTimer()
      }
    }
  }

  fun disable() {
    if (_disabled) return
    // Synchronous flag set so isEnabled reflects disabled state immediately.
    _disabled = true
    _scope.launch {
      _mutex.withLock {
        kvStore.set(KEY_DISABLED, "1")
        _stopFlushTimer()
        if (opts.debug) println("[Pulse] SDK disabled.")
      }
    }
  }

  // Clears the `__pulse_disabled` KV flag, restarts the flush loop, and
  // re-bootstraps session/distinctId if they were never loaded (e.g. the
  // client was constructed in the disabled state).
  fun enable() {
    _scope.launch {
      val (proceed, needsBoot) = _mutex.withLock {
        // Destroy is terminal; enable() cannot bring back a destroyed client.
        if (_destroyed) return@withLock Pair(false, false)
        // No-op when already enabled, preventing a second concurrent flush loop.
        if (!_disabled) return@withLock Pair(false, false)
        // Persist the enabled state first — survives process restart.
        kvStore.remove(KEY_DISABLED)
        // Cleared before _boot runs, because _enqueueRaw drops every event while _disabled is
        // true.
        _disabled = false
        // Identity and session are empty if _boot() never ran.
        val needsBoot = _distinctId.isEmpty() || _sessionId.isEmpty()
        Pair(true, needsBoot)
      }
      if (!proceed) return@launch
      if (needsBoot) {
        // _boot() also starts the flush timer (via _startFlushTimer).
        _mutex.withLock { _boot() }
        if (opts.debug) println("[Pulse] SDK enabled (first boot).")
        return@launch
      }
      // Restart the flush loop.
      _mutex.withLock {
        _startFlushTimer()
      }
      // Flush pending events immediately.
      try { _flushInternal() } catch (_: Exception) {}
      if (opts.debug) println("[Pulse] SDK enabled.")
    }
  }

  fun isEnabled(): Boolean = !_disabled
}
