package com.galvira.auroraboard.service

/** Handed to AllServices; the exhibits themselves are saved by AllServices.saveExhibit. */
class ExhibitLogger
