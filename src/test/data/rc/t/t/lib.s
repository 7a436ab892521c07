func helper
  record(8)
