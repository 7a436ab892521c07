# Game over through the script service toGameMenu (PauseTest).
func main
  main.toGameMenu()
