package dev.galsanix.core

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

const val CONTROL_VERSION: Int = 1

const val MAX_PROVIDERS_PER_PAGE: Int = 8

const val MAX_CHOICES_PER_PAGE: Int = 32

const val MAX_GROUPS_PER_CHOICE_PAGE: Int = 8

const val MAX_SELECTION_CHOICES: Int = 8

const val MAX_STATUS_FIELDS: Int = 8

const val MAX_CONTROLS_PER_PROVIDER: Int = 8

const val MAX_CATALOG_PAGES: Int = 256

const val MAX_CONTROL_PAYLOAD_SIZE: Int = 1152

const val MAX_DESCRIPTION_BYTES: Int = 256

const val MAX_IDENTIFIER_BYTES: Int = 64

const val MAX_LABEL_BYTES: Int = 96

const val MAX_STATUS_VALUE_BYTES: Int = 192

/**
 * Only some message kinds carry checks here; the request, result and route-policy messages pass
 * through unchanged.
 */
internal fun validateMessage(message: ControlMessage) = when (message) {
    is ControlMessage.CatalogRequest -> Unit
    is ControlMessage.CatalogPage -> when (val content = message.page.content) {
        is CatalogPageContent.Providers -> {
            // Zero providers is allowed; only the upper bound applies.
            boundedSize(content.page.providers.size, MAX_PROVIDERS_PER_PAGE, "catalog providers")
            uniqueIds(content.page.providers.map { it.id }, "catalog providers")
            content.page.providers.forEach(::validateProvider)
        }
        is CatalogPageContent.Choices -> validateChoicePage(content.page)
    }
    ControlMessage.StatusRequest -> Unit
    is ControlMessage.Status -> validateStatus(message.status)
    is ControlMessage.ApplySelection -> validateSelection(message.request.selection)
    is ControlMessage.Result -> Unit
    is ControlMessage.RoutePolicyRequestMessage,
    is ControlMessage.RoutePolicyPageMessage,
    is ControlMessage.MutateRouteRule,
    is ControlMessage.RouteMutationResultMessage,
    -> Unit
}

/**
 * A provider with no controls is accepted.
 */
internal fun validateProvider(provider: ProviderDescriptor) {
    boundedSize(provider.controls.size, MAX_CONTROLS_PER_PROVIDER, "provider controls")
    uniqueIds(provider.controls.map { it.id }, "provider controls")
}

internal fun validateChoicePage(page: ChoiceDescriptorPage) {
    nonemptyBoundedSize(page.groups.size, MAX_GROUPS_PER_CHOICE_PAGE, "choice groups")
    val ungroupedCount = page.groups.count { it.kind == ChoiceGroupKind.Ungrouped }
    // An ungrouped group is allowed only as the single group on its page, so one ungrouped group
    // plus any named group fails.
    if (ungroupedCount != 0 && (ungroupedCount != 1 || page.groups.size != 1)) {
        throw ControlProtocolException("Ungrouped choices must be the only group on a page")
    }
    // Only named groups carry IDs, so only those are checked for duplicates.
    uniqueIds(page.groups.mapNotNull { (it.kind as? ChoiceGroupKind.Named)?.id }, "choice groups")
    val pageChoices = buildList<Choice> {
        page.groups.forEach { group ->
            nonemptyBoundedSize(group.choices.size, MAX_CHOICES_PER_PAGE, "group choices")
            uniqueIds(group.choices.map { it.descriptor.id }, "group choices")
            addAll(group.choices)
        }
    }
    // Each group may hold up to 32 choices, but the whole page is capped too. Two groups of 20
    // pass individually and fail here.
    nonemptyBoundedSize(pageChoices.size, MAX_CHOICES_PER_PAGE, "page choices")
    // Choice IDs must be unique across the whole page, not just within one group.
    uniqueIds(pageChoices.map { it.descriptor.id }, "page choices")
    if (pageChoices.count { it is Choice.Automatic } > 1) {
        throw ControlProtocolException("Choice page has more than one automatic choice")
    }
}

internal fun validateSelection(selection: WireSelection) {
    boundedSize(selection.choices.size, MAX_SELECTION_CHOICES, "selected choices")
    uniqueIds(selection.choices.map { it.controlId }, "selected controls")
}

internal fun validateStatus(status: EgressStatus) {
    validateSelection(status.requested)
    status.applied?.let(::validateSelection)
    boundedSize(status.fields.size, MAX_STATUS_FIELDS, "status fields")
    uniqueIds(status.fields.map { it.id }, "status fields")
    // A closed forwarding path or an uninstalled policy may have no applied selection.
    if (status.state.routingPolicyInstalled && !status.state.forwardingClosed && status.applied == null) {
        throw ControlProtocolException("An open routing policy requires an applied selection")
    }
    validateObservations(status.observations)
}

internal fun validateObservations(observations: EgressObservations) {
    validateProbeObservation(observations.observedAt, observations.dnsProbe, "DNS probe")
    validateProbeObservation(observations.observedAt, observations.httpsProbe, "HTTPS probe")
}

// A probe cannot have succeeded later than the moment the status was observed.
private fun validateProbeObservation(observedAt: UnixMillis, probe: ProbeObservation, field: String) {
    // A probe that never succeeded has nothing to compare.
    val lastSuccessAt = probe.lastSuccessAt ?: return
    if (lastSuccessAt.value > observedAt.value) {
        throw ControlProtocolException("$field last success is after the status observation")
    }
}

// Identifiers are non-empty ASCII, start with a lowercase letter and contain only [a-z0-9.-_].
internal fun validateIdentifier(value: String) {
    // Non-ASCII characters encode as '?', which the character check below rejects.
    val bytes = value.toByteArray(StandardCharsets.US_ASCII)
    // isEmpty must be tested before bytes.first(), which throws on an empty array.
    if (value.isEmpty() || value.length > MAX_IDENTIFIER_BYTES || bytes.size != value.length ||
        bytes.first().toInt().toChar() !in 'a'..'z' ||
        !bytes.all { byte ->
            val c = byte.toInt().toChar()
            c in 'a'..'z' || c in '0'..'9' || ".-_".contains(c)
        }
    ) {
        throw ControlProtocolException("Invalid wire identifier")
    }
}

/**
 * The limit counts UTF-8 bytes, so "é" uses 2 of the maximum.
 */
internal fun validateText(value: String, maximum: Int, field: String) {
    val bytes = strictUtf8(value)
    if (bytes.isEmpty() || bytes.size > maximum ||
        bytes.any { byte ->
            val unsigned = byte.toInt() and 0xff
            // Rejects C0 control bytes and DEL. Bytes of 128 and above pass, since they belong to
            // multi-byte UTF-8 sequences.
            unsigned < 32 || unsigned == 127
        }
    ) {
        throw ControlProtocolException("Invalid $field")
    }
}

internal fun strictUtf8(value: String): ByteArray {
    // REPORT makes an unpaired surrogate throw instead of being silently replaced.
    val encoder = StandardCharsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    return try {
        val buffer: ByteBuffer = encoder.encode(CharBuffer.wrap(value))
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        bytes
    } catch (e: Exception) {
        // Any encoder failure surfaces as a protocol error.
        throw ControlProtocolException("Invalid UTF-8 text")
    }
}

internal fun validPositive(value: Long, field: String) {
    // Zero is rejected as well as negatives.
    if (value <= 0L) {
        throw ControlProtocolException("Invalid positive signed-64-bit $field")
    }
}

internal fun validateRequestedPage(pageIndex: Int) {
    // Valid indexes are 0 through 255.
    if (pageIndex < 0 || pageIndex >= MAX_CATALOG_PAGES) {
        throw ControlProtocolException("Requested page is outside the supported range: $pageIndex")
    }
}

internal fun boundedSize(actual: Int, maximum: Int, field: String) {
    if (actual > maximum) {
        throw ControlProtocolException("$field contains $actual items; maximum is $maximum")
    }
}

internal fun nonemptyBoundedSize(actual: Int, maximum: Int, field: String) {
    if (actual == 0) {
        throw ControlProtocolException("$field must not be empty")
    }
    boundedSize(actual, maximum, field)
}

/**
 * Fails on the first repeated ID.
 */
internal fun uniqueIds(ids: Iterable<WireId>, field: String) {
    val seen = LinkedHashSet<WireId>()
    ids.forEach { id ->
        if (!seen.add(id)) {
            throw ControlProtocolException("Duplicate identifier in $field")
        }
    }
}
