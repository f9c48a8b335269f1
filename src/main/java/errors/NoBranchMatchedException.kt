package errors

class NoBranchMatchedException : RuntimeException()
