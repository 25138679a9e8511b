package dev.midelio.sdk
