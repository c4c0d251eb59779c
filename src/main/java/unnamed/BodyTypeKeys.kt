package unnamed

/**
 * Body type Attribute key for declaring its [BodyType]
 */
val BODY_TYPE_ATTRIBUTE_KEY = AttributeKey<BodyType>("BodyTypeAttributeKey")
