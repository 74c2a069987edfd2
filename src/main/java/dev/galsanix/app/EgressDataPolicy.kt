package dev.galsanix.app

enum class EgressDataPolicy { OPEN, CLOSED, NOT_READY }
