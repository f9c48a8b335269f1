package holders

typealias PairHolder = loading.LoadContext
