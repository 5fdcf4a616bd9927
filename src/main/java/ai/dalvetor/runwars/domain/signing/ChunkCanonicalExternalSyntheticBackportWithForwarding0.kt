package ai.dalvetor.runwars.domain.signing
