// Stand-in for the host application: conversion between stored entities and typed entities for the REST layer.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** A stored entity as its typed entity; any other value as it is. */
fun Any.toXdEntity(): Any = if (this is Entity) this.toXd<XdEntity>() else this

/** A typed entity as its stored entity; any other value as it is. */
fun Any.fromXdEntity(): Any = if (this is XdEntity) this.entity else this

@JvmName("fromXdEntityValue")
fun fromXdEntity(value: Any): Any = value.fromXdEntity()
