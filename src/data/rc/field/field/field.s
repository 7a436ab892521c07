# The field's map script. A loaded game runs it again.
func main
  main.stopMusic()
  main.showMap()
  map.setControl(true)
  temp.returnScript()
