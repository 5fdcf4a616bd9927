package ai.dalvetor.runwars.service

// Бакет качества GPS, который видит пользователь.
enum class GpsQuality { NONE, POOR, OK, GOOD }
