# The field's map script.
func main
  main.stopMusic()
  temp.returnScript()
