# Scripts for the runner's rules (RunnerTest).
import t/lib

func args
  record(7, "two", true)

func wait
  block()
  record(1)

func branch
  x = pick()
  if x == 2 goto two
  record(0)
  end
two:
  record(2)

func imported
  call helper
  record(9)

func handlers
  nobody.record(5)
  named.record(6)
